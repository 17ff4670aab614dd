package com.elvenia.mobileapp.phonecam;

import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.elvenia.mobileapp.R;

/**
 * The phone camera's broadcast screen (AndroidBroadcaster) as a user starts it, on Robolectric's
 * camera: its preview surface comes up, and the camera writes a 640x480 NV21 frame (light left
 * half, dark right half) into the screen's preview buffer about 16 times a second. GPS fixes come
 * in as the location service hands them on. Audio off, GPS on, chat on.
 */
public class PhoneBroadcast {
	/** the frame the camera gives */
	public static final byte[] FRAME = new byte[640 * 480 * 3 / 2];
	static {
		for (int i = 0; i < 640 * 480; i++)
			FRAME[i] = (byte) (i % 640 < 320 ? 200 : 50);
		Arrays.fill(FRAME, 640 * 480, FRAME.length, (byte) 128);
	}

	public final ActivityController<AndroidBroadcaster> controller;
	public final AndroidBroadcaster screen;
	private volatile boolean running = true;

	public PhoneBroadcast(SharedPreferences prefs) throws InterruptedException {
		prefs.edit().putBoolean("enable_audio_pref", false).putBoolean("use_gps_pref", true)
				.putBoolean("enable_chat_pref", true).commit();
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo()); // the screen's sounds
		Camera.CameraInfo back = new Camera.CameraInfo();
		back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		ShadowCamera.addCameraInfo(0, back);
		controller = Robolectric.buildActivity(AndroidBroadcaster.class).setup();
		screen = controller.get();
		await(() -> ReflectionHelpers.getField(screen, "m_SurfaceHolder") != null);
		SurfaceHolder holder = ((SurfaceView) screen.findViewById(R.id.VideoPreview)).getHolder();
		screen.surfaceCreated(holder);
		screen.surfaceChanged(holder, PixelFormat.OPAQUE, 640, 480);
		new Thread(() -> {
			while (running) {
				Camera camera = ReflectionHelpers.getField(screen, "m_Camera");
				byte[] buffer = ReflectionHelpers.getField(screen, "m_PreviewVideoBuffer");
				if (camera != null && buffer != null && buffer.length == FRAME.length) {
					System.arraycopy(FRAME, 0, buffer, 0, FRAME.length);
					shadowOf(camera).invokePreviewCallback(buffer);
				}
				try {
					Thread.sleep(60);
				} catch (InterruptedException e) {
					return;
				}
			}
		}).start();
	}

	/** A GPS fix, as the location service hands it on. */
	public void location(double latitude, double longitude) {
		Location fix = new Location("gps");
		fix.setLatitude(latitude);
		fix.setLongitude(longitude);
		screen.onLocationChanged(fix);
	}

	/** Leaves the screen, as its exit dialog's Yes, and waits until the broadcast has ended. */
	public void stop() throws InterruptedException {
		if (!screen.isFinishing())
			screen.stopActivity();
		await(screen::isFinishing);
		running = false;
		controller.pause().stop().destroy();
	}

	/** Runs the main looper until the condition holds, for at most 20 s. */
	public static boolean await(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(20)) {
			if (System.currentTimeMillis() > end)
				return false;
			ShadowLooper.idleMainLooper();
		}
		ShadowLooper.idleMainLooper();
		return true;
	}
}
