package com.elvenia.mobileapp.wirelesscam.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.graphics.drawable.Drawable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.view.View;
import android.widget.ImageView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.ui.HorizontalListView;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.streaming.SnapshotManager;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import camera.LiveView;
import camera.MatrixCamera;
import camera.NovatekCamera;

/** The wireless cameras' live screens, started as the discovery starts them, against the camera stand-ins on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class LiveScreensTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	private LiveView live;
	private NovatekCamera novatek;
	private MatrixCamera matrix;
	private ActivityController<? extends Activity> screen;

	@Before
	public void start() throws Exception {
		live = bind(() -> new LiveView("127.0.0.1", 554));
		// the app's folder of local recordings, where the Lite, Firecam and Matrix screens keep a snapshot
		Utils.openRecordingDir();
		// may broadcast, may change settings; no mobile data check
		prefs.edit().putInt("account_rights_pref", 0x810).putBoolean("wificam_skip_tether_pref", true).commit();
	}

	@After
	public void stop() {
		if (screen != null)
			screen.pause().stop().destroy();
		live.close();
		if (novatek != null)
			novatek.close();
		if (matrix != null)
			matrix.close();
	}

	private <T extends Activity> T open(Class<T> kind, String name) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), kind).putExtra("CamIPAddress", "127.0.0.1").putExtra("CamName", name);
		ActivityController<T> controller = Robolectric.buildActivity(kind, intent).setup().visible();
		screen = controller;
		return controller.get();
	}

	/** Other runs on this machine may hold the cameras' fixed ports for a while. */
	static <T> T bind(java.util.concurrent.Callable<T> standIn) throws Exception {
		for (int i = 0;; i++) {
			try {
				return standIn.call();
			} catch (java.net.BindException e) {
				if (i == 120)
					throw e;
				Thread.sleep(1000);
			}
		}
	}

	static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (done.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("no " + what + "; last toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
	}

	/** The camera's clock set a day wrong, as a camera that lost its time. */
	private static void setWrongClock() throws Exception {
		new java.net.URL("http://127.0.0.1/?custom=1&cmd=3005&str=2001-01-01").openStream().close();
	}

	static boolean shows(View v, int drawable) {
		Drawable image = v instanceof ImageView ? ((ImageView) v).getDrawable() : null;
		return v.getBackground() != null && shadowOf(v.getBackground()).getCreatedFromResId() == drawable
				|| image != null && shadowOf(image).getCreatedFromResId() == drawable;
	}

	/**
	 * As a user would: snapshot pressed until the camera's picture is in the gallery (the button
	 * works once the live view plays), the battery level in the menu, recording started and
	 * stopped on the camera with the record button.
	 */
	private void useCamera(Activity s, Supplier<File> photo, BooleanSupplier cameraRecording, int stopIcon, Predicate<Drawable> battery)
			throws Exception {
		HorizontalListView gallery = (HorizontalListView) s.findViewById(R.id.WifiSnapshotGallery);
		waitFor("snapshot in the gallery", () -> {
			if (gallery.getAdapter().getCount() == 0)
				s.findViewById(R.id.CamSnapshotButton).performClick();
			return gallery.getAdapter().getCount() == 1;
		});
		assertArrayEquals(Files.readAllBytes(photo.get().toPath()), SnapshotManager.getInstance().getSnapshot(0));

		MenuItem level = ((Toolbar) s.findViewById(R.id.toolbar_top)).getMenu().findItem(R.id.BatteryStatus);
		waitFor("battery level", () -> battery.test(level.getIcon()));

		View record = s.findViewById(R.id.WifiCamRecordingButton);
		record.performClick();
		waitFor("recording", () -> cameraRecording.getAsBoolean() && shows(record, stopIcon));
		record.performClick();
		waitFor("recording stopped", () -> !cameraRecording.getAsBoolean() && !shows(record, stopIcon));
	}

	private File newestPhoto(String folder) {
		File[] photos = new File(novatek.folder, folder).listFiles();
		java.util.Arrays.sort(photos);
		return photos[photos.length - 1];
	}

	@Test
	public void liteCamera() throws Exception {
		File folder = tmp.newFolder("lite");
		novatek = bind(() -> new NovatekCamera("127.0.0.1", 80, 3333, "STANDIN_PC_V1.0", 0, folder));
		setWrongClock();
		Activity lite = open(com.elvenia.mobileapp.wirelesscam.Lite.LiveFragment.class, "Lite stand-in");
		useCamera(lite, () -> newestPhoto("DCIM/PHOTO"), novatek::isRecording, R.drawable.rec_hd_stop,
				icon -> shadowOf(icon).getCreatedFromResId() == R.drawable.battery_charging);
		assertEquals(System.currentTimeMillis(), novatek.clock(), 60000);
	}

	@Test
	public void proCamera() throws Exception {
		File folder = tmp.newFolder("pro");
		novatek = bind(() -> new NovatekCamera("127.0.0.1", 80, 3333, "STANDIN_PC_V1.0", 1, folder));
		setWrongClock();
		Activity pro = open(com.elvenia.mobileapp.wirelesscam.Pro.LiveFragment.class, "Pro stand-in");
		// the Pro screen draws its battery levels as tinted vectors
		useCamera(pro, () -> newestPhoto("DCIM/PHOTO"), novatek::isRecording, R.drawable.mots_stop_recording,
				icon -> icon instanceof VectorDrawableCompat);
		assertEquals(System.currentTimeMillis(), novatek.clock(), 60000);
	}

	@Test
	public void firecamCamera() throws Exception {
		File folder = tmp.newFolder("firecam");
		novatek = bind(() -> new NovatekCamera("127.0.0.1", 80, 3333, "STANDIN_FC_V1.0", 1, folder));
		setWrongClock();
		Activity firecam = open(com.elvenia.mobileapp.wirelesscam.Firecam.LiveFragment.class, "Firecam stand-in");
		useCamera(firecam, () -> newestPhoto("DCIM/PHOTO"), novatek::isRecording, R.drawable.mots_stop_recording,
				icon -> shadowOf(icon).getCreatedFromResId() == R.drawable.battery_charging);
		assertEquals(System.currentTimeMillis(), novatek.clock(), 60000);
	}

	@Test
	public void matrixCamera() throws Exception {
		File folder = tmp.newFolder("matrix");
		prefs.edit().putBoolean("wificam_is_matrix_pref", true).commit();
		matrix = bind(() -> new MatrixCamera("127.0.0.1", 7878, 8787, 7877, "matrix-standin", "Matrix STANDIN V1.0", folder));
		matrix.battery = 40;
		Activity screen = open(com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment.class, "Matrix stand-in");
		useCamera(screen, () -> new File(matrix.folder, "DCIM/100MEDIA").listFiles((d, n) -> n.endsWith(".JPG"))[0],
				matrix::isRecording, R.drawable.mots_stop_recording,
				icon -> shadowOf(icon).getCreatedFromResId() == R.drawable.battery_low);
	}
}
