/*
 * Writes raw byte ranges to a single file opened when the logger is built; if opening fails, write
 * and close do nothing, and any I/O error is logged instead of thrown.
 */
package com.elvenia.mobileapp.lib.debugutils;

import java.io.FileOutputStream;
import java.io.IOException;

import android.util.Log;

/**
 * Dumps raw data to a file, for debugging.
 */
public class FileDataLogger {
	private static final String TAG = "FileDataLogger";
	private FileOutputStream mOut;

	public FileDataLogger(String path) {
		try {
			mOut = new FileOutputStream(path);
		} catch (IOException e) {
			Log.e(TAG, "cannot open " + path, e);
		}
	}

	public void write(byte[] data, int offset, int length) {
		if (mOut == null) return;
		try {
			mOut.write(data, offset, length);
		} catch (IOException e) {
			Log.e(TAG, "write failed", e);
		}
	}

	public void close() {
		if (mOut == null) return;
		try {
			mOut.close();
		} catch (IOException e) {
			Log.e(TAG, "close failed", e);
		}
		// Clearing the stream makes any later write, or a second close, a no-op.
		mOut = null;
	}
}
