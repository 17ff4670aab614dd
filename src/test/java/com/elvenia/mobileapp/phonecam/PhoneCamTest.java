package com.elvenia.mobileapp.phonecam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;
import com.elvenia.mobileapp.lib.upload.DBUploadService;

import server.Server;

/**
 * Recording on the phone, the recordings' metadata and their upload to the server stand-in, as a
 * user does them: the camera and the recorder are Robolectric's, fed a frame and a file.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneCamTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final Context app = RuntimeEnvironment.getApplication();
	private Server server;
	private File uploads;
	private final byte[] video = new byte[150000];
	private Intent completed;

	@Before
	public void start() throws Exception {
		File data = tmp.newFile("users.xml");
		Files.write(data.toPath(), "<Server><User Name='ann' Password='pw' TCAccepted='true'/></Server>"
				.getBytes(StandardCharsets.UTF_8));
		uploads = tmp.newFolder("uploads");
		server = new Server(0, data, uploads);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("username_pref", "ann")
				.putString("password_pref", "pw").putString("webservice_url_pref", "127.0.0.1")
				.putString("http_port_pref", String.valueOf(server.port())).putBoolean("ssl_pref", false).commit();
		new Random(7).nextBytes(video);

		// the back camera, which records 800x480 among others
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		Camera camera = Camera.open(0);
		camera.getParameters().set("video-size-values", "640x480,800x480,1280x720");
		camera.release();
	}

	@After
	public void stop() {
		server.stop();
		RecordingDatabase db = new RecordingDatabase(app);
		for (int list : new int[] { 3, 4 })
			for (DBRecordingSession s : db.getRecordingSessionList(list))
				db.deleteRecordingSession(s, null);
		db.closeDatabase();
	}

	/** Records a second of video with Record to Phone, keeps it, then takes a snapshot. */
	private void recordAndSnap() throws Exception {
		AndroidLocalRecService rec = Robolectric.buildActivity(AndroidLocalRecService.class).setup().get();
		SurfaceView preview = (SurfaceView) rec.findViewById(R.id.VideoPreview);
		SurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : new ArrayList<SurfaceHolder.Callback>(shadowOf(preview).getFakeSurfaceHolder().getCallbacks()))
			callback.surfaceCreated(holder);

		rec.findViewById(R.id.LocalRecordingButton).performClick();
		// what the recorder writes
		Files.write(new File(((DBRecording) ReflectionHelpers.getField(rec, "m_CurrentRec")).filename).toPath(), video);
		Thread.sleep(1000);
		rec.findViewById(R.id.LocalRecordingButton).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		rec.findViewById(R.id.LocalRecordingSnapshotButton).performClick();
		shadowOf((Camera) ReflectionHelpers.getField(rec, "m_Camera")).invokePreviewCallback(new byte[800 * 480 * 3 / 2]);
		for (int i = 0; i < 50 && !"Snapshot taken.".equals(ShadowToast.getTextOfLatestToast()); i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	/** Queues the on-phone sessions for upload and runs the upload service until it is done. */
	private void upload() throws Exception {
		RecordingDatabase db = new RecordingDatabase(app);
		for (DBRecordingSession s : db.getRecordingSessionList(3)) {
			s.wificam = 4;
			db.updateRecordingSession(s);
		}
		db.closeDatabase();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				if ("uploadCompleted".equals(intent.getStringExtra("command")))
					completed = intent;
			}
		}, new IntentFilter(DBUploadService.ACTION));
		Robolectric.buildService(DBUploadService.class, new Intent().putExtra("command", "uploadSession")).create()
				.startCommand(0, 1);
		for (int i = 0; i < 100 && completed == null; i++) {
			Thread.sleep(100);
			ShadowLooper.idleMainLooper();
		}
	}

	private static DBRecording recording(RecordingDatabase db, DBRecordingSession session) {
		return db.getRecordingByIndex(session.mediafiles);
	}

	@Test
	public void recordingAndSnapshotAreSaved() throws Exception {
		recordAndSnap();
		RecordingDatabase db = new RecordingDatabase(app);
		ArrayList<DBRecordingSession> sessions = db.getRecordingSessionList(3);
		assertEquals(2, sessions.size());
		DBRecording clip = recording(db, sessions.get(0)), snap = recording(db, sessions.get(1));
		assertTrue(clip.filename.endsWith(".mp4"));
		assertEquals(video.length, clip.filesize);
		assertEquals(1, sessions.get(0).duration);
		assertTrue(snap.filename.endsWith(".jpg"));
		byte[] jpeg = Files.readAllBytes(new File(snap.filename).toPath());
		assertEquals(0xFFD8, ((jpeg[0] & 0xFF) << 8) | (jpeg[1] & 0xFF));
		db.closeDatabase();
	}

	@Test
	public void editedRecordingsUploadToTheServer() throws Exception {
		recordAndSnap();
		RecordingDatabase db = new RecordingDatabase(app);
		ArrayList<DBRecordingSession> sessions = db.getRecordingSessionList(3);
		File clip = new File(recording(db, sessions.get(0)).filename), snap = new File(recording(db, sessions.get(1)).filename);
		byte[] jpeg = Files.readAllBytes(snap.toPath());

		// tags and description of the clip, as the list opens the editor for it
		Intent edit = new Intent(app, MetadataEditOnPhone.class).putExtra("Filename", clip.getName())
				.putExtra("StartTime", sessions.get(0).starttime);
		MetadataEditOnPhone editor = Robolectric.buildActivity(MetadataEditOnPhone.class, edit).setup().get();
		((TextView) editor.findViewById(R.id.MetadataTags)).setText("night patrol");
		((TextView) editor.findViewById(R.id.MetadataDescription)).setText("Stop at the corner");
		editor.findViewById(R.id.MetadataApplyButton).performClick();
		assertTrue(editor.isFinishing());
		editor = Robolectric.buildActivity(MetadataEditOnPhone.class, edit).setup().get();
		assertEquals("night patrol", ((TextView) editor.findViewById(R.id.MetadataTags)).getText().toString());
		assertEquals("Stop at the corner", ((TextView) editor.findViewById(R.id.MetadataDescription)).getText().toString());

		upload();
		assertEquals(0, completed.getIntExtra("recUploadResult", -1));
		File[] stored = new File(uploads, "ann").listFiles();
		assertEquals(2, stored.length);
		for (File f : stored)
			assertArrayEquals(f.getName().endsWith(".mp4") ? video : jpeg, Files.readAllBytes(f.toPath()));
		String log = new String(Files.readAllBytes(new File(uploads, "server.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("description=Stop at the corner") && log.contains("tags=night,patrol"));
		assertTrue(db.getRecordingSessionList(4).isEmpty());
		assertFalse(clip.exists() || snap.exists());
		db.closeDatabase();
	}

	@Test
	public void uploadThroughTheWebServiceInChunks() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("webapi_pref", false).commit();
		recordAndSnap();
		upload();
		assertEquals(0, completed.getIntExtra("recUploadResult", -1));
		for (File f : new File(uploads, "ann").listFiles())
			if (f.getName().endsWith(".mp4"))
				assertArrayEquals(video, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void failedUploadKeepsTheRecordings() throws Exception {
		recordAndSnap();
		server.stop();
		upload();
		// the last session's result is the one reported: the snapshot's 5, "Upload failed."
		assertEquals(5, completed.getIntExtra("recUploadResult", -1));
		RecordingDatabase db = new RecordingDatabase(app);
		assertEquals(2, db.getRecordingSessionList(4).size());
		db.closeDatabase();
	}
}
