/*
 * Binds the headless camera service by an action limited to the app's package, passing the camera
 * address and name as extras, then drives it with Messenger commands and checks the reply codes
 * that come back in arg2. A Novatek camera emulation and its live view listen on 127.0.0.1. Most
 * tests first call ready(), which sends arg1 3 and waits for BODYCAM_READY. The broadcast tests
 * add a Server with an RtspServer, point the preferences at it, and check the camera, the server's
 * live set, its recordings, and the recorded bytes under the temporary root.
 */
package com.elvenia.mobileapp.headless;

import static com.elvenia.bodycam.sdk.BodycamServiceConstants.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.preference.PreferenceManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import camera.LiveView;
import camera.NovatekCamera;
import server.RtspServer;
import server.Server;

/**
 * Another app binds the camera service through its action, with the camera's address in the bind
 * extras, and drives the Novatek-style camera stand-in on 127.0.0.1 (with its live view) with
 * Messenger commands; broadcasts go to the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BodycamServiceTest {
	/**
	 * Holds the camera's files, the user file, the uploads and the RTSP server's recordings.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private NovatekCamera camera;
	private LiveView live;
	private ServiceClient client;

	@Before
	public void bind() throws Exception {
		camera = ServiceClient.open(() -> new NovatekCamera("127.0.0.1", 80, 3333, "STANDIN_PC_V1.0", 1, tmp.newFolder("camera")));
		live = ServiceClient.open(() -> new LiveView("127.0.0.1", 554));
		// Binding a service by action needs the intent tied to a package, which setPackage does.
		client = new ServiceClient(new Intent("com.elvenia.mobileapp.headless.action.CONTROL_BODYCAM")
				.setPackage("com.elvenia.mobileapp").putExtra("CAM_IP_ADDRESS", "127.0.0.1").putExtra("CAM_NAME", "front"));
	}

	@After
	public void unbind() {
		client.unbind();
		live.close();
		camera.close();
	}

	@Test
	public void notReadyThenReadyAndStatus() throws Exception {
		// The first status request is answered with ERROR_BODYCAM_NOT_CONNECTED, and BODYCAM_READY
		// follows later.
		client.send(MSG_BODYCAM, 3, null);
		client.await(MSG_BODYCAM, ERROR_BODYCAM_NOT_CONNECTED);
		client.await(MSG_BODYCAM, BODYCAM_READY);
		// Once ready, a status request gets one reply per state: camera recording, server
		// recording and broadcast.
		client.send(MSG_BODYCAM, 3, null);
		client.await(MSG_BODYCAM_REC, BODYCAM_NOT_RECORDING);
		client.await(MSG_BODYCAM_SERVER_REC, BODYCAM_SERVER_RECORD_STOPPED);
		client.await(MSG_BODYCAM_BROADCAST, BODYCAM_BROADCAST_IDLE);
	}

	@Test
	public void recordingStartsAndStopsOnTheCamera() throws Exception {
		ready();
		// For REC, SERVER_REC and BROADCAST alike, arg1 1 starts and arg1 2 stops.
		client.send(MSG_BODYCAM_REC, 1, null);
		client.await(MSG_BODYCAM_REC, BODYCAM_IS_RECORDING);
		assertTrue(camera.isRecording());
		client.send(MSG_BODYCAM, 3, null);
		// Here the code is read from the returned message's arg2 instead of being passed to await.
		assertEquals(BODYCAM_IS_RECORDING, client.await(MSG_BODYCAM_REC, -1).arg2);
		client.send(MSG_BODYCAM_REC, 2, null);
		client.await(MSG_BODYCAM_REC, BODYCAM_NOT_RECORDING);
		assertFalse(camera.isRecording());
	}

	@Test
	public void snapshotIsTakenOnceTheStreamIsLive() throws Exception {
		ready();
		// the service takes snapshots only while the live stream plays; before that they are dropped
		for (int i = 0; i < 20; i++) {
			client.send(MSG_BODYCAM_SNAPSHOT, 0, null);
			if (client.poll(MSG_BODYCAM_SNAPSHOT, SNAPSHOT_SUCCEED, 1000) != null)
				break;
		}
		client.await(MSG_BODYCAM_SNAPSHOT, SNAPSHOT_SUCCEED);
		// The camera holds exactly one photo.
		assertEquals(1, new File(camera.folder, "DCIM/PHOTO").list().length);
	}

	@Test
	public void broadcastReachesTheServerWhichRecords() throws Exception {
		File data = tmp.newFile("users.xml");
		// officer has accepted the terms and holds both Broadcast and Record rights.
		Files.write(data.toPath(), ("<Server><User Name='officer' Password='secret' TCAccepted='true'>"
				+ "<Rights Broadcast='true' Record='true'/></User></Server>").getBytes(StandardCharsets.UTF_8));
		Server server = new Server(0, data, tmp.newFolder("uploads"));
		// Recordings land under the temporary root, where recorded() reads the officer folder.
		RtspServer rtsp = new RtspServer(server, 0, tmp.getRoot());
		// port_pref points at the RTSP port, and the rights are written directly, so no login is
		// run.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host_pref", "127.0.0.1").putString("port_pref", String.valueOf(rtsp.port()))
				.putString("username_pref", "officer").putString("password_pref", "secret")
				.putInt("account_rights_pref", 0x10).commit();
		// The finally block stops both servers even when an assertion fails.
		try {
			ready();
			client.send(MSG_BODYCAM_BROADCAST, 1, null);
			client.await(MSG_BODYCAM_BROADCAST, BODYCAM_BROADCAST_CONNECTED);
			assertTrue(server.live.contains("officer"));
			// Starting a broadcast also starts recording on the camera.
			assertTrue(camera.isRecording());
			client.send(MSG_BODYCAM_SERVER_REC, 1, null);
			client.await(MSG_BODYCAM_SERVER_REC, BODYCAM_SERVER_RECORD_STARTED);
			// the camera's video goes into the server's recording
			for (int i = 0; i < 100 && recorded() == 0; i++)
				Thread.sleep(50);
			assertTrue(recorded() > 0);
			client.send(MSG_BODYCAM_SERVER_REC, 2, null);
			client.await(MSG_BODYCAM_SERVER_REC, BODYCAM_SERVER_RECORD_STOPPED);
			// The recording entry, carrying the user, appears only after the stop.
			for (int i = 0; i < 100 && server.recordings.isEmpty(); i++)
				Thread.sleep(50);
			assertEquals("officer", server.recordings.values().iterator().next().get("user"));
			// ending the broadcast ends the camera's recording too
			client.send(MSG_BODYCAM_BROADCAST, 2, null);
			client.await(MSG_BODYCAM_BROADCAST, BODYCAM_BROADCAST_IDLE);
			client.await(MSG_BODYCAM_REC, BODYCAM_NOT_RECORDING);
			assertFalse(camera.isRecording());
		} finally {
			rtsp.stop();
			server.stop();
		}
	}

	@Test
	public void broadcastWithoutAServerHostStaysIdleAndLaterCommandsAreAnswered() throws Exception {
		// An empty host_pref gives the broadcast no server to reach.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("host_pref", "").putString("port_pref", "554")
				.putString("username_pref", "officer").putString("password_pref", "secret")
				.putInt("account_rights_pref", 0x10).commit();
		ready();
		client.send(MSG_BODYCAM_BROADCAST, 1, null);
		client.await(MSG_BODYCAM_BROADCAST, BODYCAM_BROADCAST_IDLE);
		client.send(MSG_BODYCAM, 3, null);
		// A status request still gets its answer, so the failed broadcast has not stalled the
		// service.
		client.await(MSG_BODYCAM_BROADCAST, BODYCAM_BROADCAST_IDLE);
	}

	/** Bytes of video in the server's recordings. */
	private long recorded() {
		long bytes = 0;
		File[] files = new File(tmp.getRoot(), "officer").listFiles();
		// listFiles returns null while the folder does not exist yet, and the loop then adds
		// nothing and returns 0.
		for (int i = 0; files != null && i < files.length; i++)
			bytes += files[i].length();
		return bytes;
	}

	private void ready() throws Exception {
		client.send(MSG_BODYCAM, 3, null);
		client.await(MSG_BODYCAM, BODYCAM_READY);
	}
}
