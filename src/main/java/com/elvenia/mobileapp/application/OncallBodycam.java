package com.elvenia.mobileapp.application;

import android.app.Application;
import android.content.SharedPreferences;

/**
 * The app's Application class.
 */
public class OncallBodycam extends Application {

	/** True when the wireless camera is a Matrix (Diamante) camera rather than a Novatek one. */
	public static boolean isMatrixCamera(SharedPreferences prefs) {
		return prefs.getBoolean("wificam_is_matrix_pref", false);
	}
}
