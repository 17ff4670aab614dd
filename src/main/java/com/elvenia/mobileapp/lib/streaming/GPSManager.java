/*
 * Holds the last latitude and longitude and a camera name; setNewCoordinates stores the pair, then
 * posts NEW_COORDINATES to the registered Handler, whose receiver reads the values back through
 * the getters.
 */
package com.elvenia.mobileapp.lib.streaming;

import android.os.Handler;

/**
 * The last position received from the camera being watched; each new one is announced with
 * message 70.
 */
public class GPSManager {
	public static final int NEW_COORDINATES = 70;

	private static GPSManager m_Instance = null;

	private Handler m_Handler = null;
	private volatile double m_dLatitude = 0;
	private volatile double m_dLongitude = 0;
	private String m_sCameraName = "";

	public static synchronized GPSManager getInstance() {
		if (m_Instance == null)
			m_Instance = new GPSManager();
		return m_Instance;
	}

	public void setNewCoordinates(double latitude, double longitude) {
		m_dLatitude = latitude;
		m_dLongitude = longitude;
		// Reading the field once keeps a concurrent resetHandler from clearing it between the null
		// check and the send.
		Handler handler = m_Handler;
		if (handler != null)
			handler.sendMessage(handler.obtainMessage(NEW_COORDINATES));
	}

	public double getCurrentLatitude() {
		return m_dLatitude;
	}

	public double getCurrentLongtitude() {
		return m_dLongitude;
	}

	public void setCameraInfo(String account) {
		m_sCameraName = account;
	}

	public String getCameraName() {
		return m_sCameraName;
	}

	/**
	 * Only one Handler is kept; setting another replaces it, and with none set, new coordinates
	 * are stored without any message.
	 */
	public void setHandler(Handler handler) {
		m_Handler = handler;
	}

	public void resetHandler() {
		m_Handler = null;
	}
}
