package com.elvenia.mobileapp.application;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import dji.common.error.DJIError;
import dji.sdk.base.DJIBaseProduct;
import dji.sdk.sdkmanager.DJISDKManager;

/**
 * The app's Application class. It sets up the drone SDK, which registers the app with the drone
 * maker and then reports the connected drone; each change is broadcast as
 * "dji_drone_connection_change".
 */
public class OncallBodycam extends Application {
	private static final String TAG = "OncallBodycam";

	private final DJISDKManager.DJISDKManagerCallback m_DJISDKManagerCallback = new DJISDKManager.DJISDKManagerCallback() {
		@Override
		public void onGetRegisteredResult(DJIError error) {
			Log.d(TAG, "drone SDK registration: " + (error == null ? "success" : error.getDescription()));
			if (error == null)
				DJISDKManager.getInstance().startConnectionToProduct();
		}

		@Override
		public void onProductChanged(DJIBaseProduct oldProduct, DJIBaseProduct product) {
			sendBroadcast(new Intent("dji_drone_connection_change"));
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		DJISDKManager.getInstance().initSDKManager(this, m_DJISDKManagerCallback);
	}

	/** True when the wireless camera is a Matrix (Diamante) camera rather than a Novatek one. */
	public static boolean isMatrixCamera(SharedPreferences prefs) {
		return prefs.getBoolean("wificam_is_matrix_pref", false);
	}

	/** The connected drone, or null while there is none or the SDK is not registered. */
	public static DJIBaseProduct getProductInstance() {
		return DJISDKManager.getInstance().getDJIProduct();
	}
}
