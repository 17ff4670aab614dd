package com.elvenia.mobileapp.lib;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.Arrays;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Log;

/**
 * Static helpers: password hash, recording folder, storage space, file digests, services and
 * pixel and sample conversions.
 */
public class Utils {
	private static final String TAG = "Utils";

	/** The hex SHA-256 of the password, as the server expects it; null on failure. */
	public static String getStringHashPassword(String password) {
		if (password == null)
			return null;
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(password.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
				sb.append(String.format("%02x", b & 0xFF));
			return sb.toString();
		} catch (Exception e) {
			Log.e(TAG, "password hash failed", e);
			return null;
		}
	}

	/** Creates the folder of local recordings, /sdcard/mviewRecording, and its OnPhoneCam folder. */
	public static void openRecordingDir() {
		new File("/sdcard/mviewRecording/OnPhoneCam").mkdirs();
	}

	public static long getAppFreeMemorySpace(Context context) {
		return context.getFilesDir().getUsableSpace();
	}

	public static long getAvailableInternalMemorySize() {
		StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
		return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
	}

	public static boolean isServiceRunning(Context context, String serviceClassName) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
			if (serviceClassName.equals(service.service.getClassName()))
				return true;
		}
		return false;
	}

	/**
	 * True when the app may change system settings (the hotspot). Otherwise the system page that
	 * grants it is opened and false returned.
	 */
	public static boolean checkTetheringPermissions(Context context, String packageName) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(context))
			return true;
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		return false;
	}

	/** The digest of a whole file, or null when it can't be read. */
	public static byte[] getHashOfFile(String algorithm, String path, int bufferSize) {
		FileInputStream in = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			in = new FileInputStream(path);
			byte[] buffer = new byte[bufferSize];
			int read;
			while ((read = in.read(buffer)) != -1)
				md.update(buffer, 0, read);
			return md.digest();
		} catch (Exception e) {
			Log.e(TAG, "hash of " + path + " failed", e);
			return null;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Checks the digest that was appended to the file: false when it matches the content, true when
	 * the file was altered. The file stays as it is; its reader leaves the digest out.
	 */
	public static boolean checkHashOfFile(String algorithm, File file, int bufferSize) {
		RandomAccessFile raf = null;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);
			int digestLength = md.getDigestLength();
			raf = new RandomAccessFile(file, "r");
			long contentLength = raf.length() - digestLength;
			if (contentLength < 0)
				return true;
			byte[] buffer = new byte[bufferSize];
			long left = contentLength;
			while (left > 0) {
				int read = raf.read(buffer, 0, (int) Math.min(bufferSize, left));
				md.update(buffer, 0, read);
				left -= read;
			}
			byte[] stored = new byte[digestLength];
			raf.readFully(stored);
			return !Arrays.equals(stored, md.digest());
		} catch (Exception e) {
			Log.e(TAG, "hash check of " + file + " failed", e);
			return true;
		} finally {
			try {
				if (raf != null) raf.close();
			} catch (IOException e) {
			}
		}
	}

	/** 16-bit samples to little-endian PCM bytes. */
	public static byte[] short2byte(short[] samples, int length) {
		byte[] bytes = new byte[length * 2];
		for (int i = 0; i < length; i++) {
			bytes[i * 2] = (byte) (samples[i] & 0xFF);
			bytes[i * 2 + 1] = (byte) (samples[i] >> 8);
		}
		return bytes;
	}

	/** Swaps the chroma bytes of an NV12 frame in place, giving NV21. */
	public static void NV12toNV21(byte[] frame) {
		int chromaStart = frame.length * 2 / 3;
		for (int i = chromaStart; i + 1 < frame.length; i += 2) {
			byte u = frame[i];
			frame[i] = frame[i + 1];
			frame[i + 1] = u;
		}
	}

	/** An NV21 (YUV420SP) frame to ARGB pixels. */
	public static void decodeYUV420SP(int[] rgb, byte[] yuv420sp, int width, int height) {
		int frameSize = width * height;
		for (int j = 0, yp = 0; j < height; j++) {
			int uvp = frameSize + (j >> 1) * width, u = 0, v = 0;
			for (int i = 0; i < width; i++, yp++) {
				int y = (0xff & ((int) yuv420sp[yp])) - 16;
				if (y < 0) y = 0;
				if ((i & 1) == 0) {
					v = (0xff & yuv420sp[uvp++]) - 128;
					u = (0xff & yuv420sp[uvp++]) - 128;
				}
				int y1192 = 1192 * y;
				int r = (y1192 + 1634 * v);
				int g = (y1192 - 833 * v - 400 * u);
				int b = (y1192 + 2066 * u);
				r = Math.max(0, Math.min(r, 262143));
				g = Math.max(0, Math.min(g, 262143));
				b = Math.max(0, Math.min(b, 262143));
				rgb[yp] = 0xff000000 | ((r << 6) & 0xff0000) | ((g >> 2) & 0xff00) | ((b >> 10) & 0xff);
			}
		}
	}
}
