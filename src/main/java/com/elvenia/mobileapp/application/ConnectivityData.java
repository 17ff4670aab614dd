package com.elvenia.mobileapp.application;

/**
 * The network the phone uses now and the live bitrate set for it.
 */
public class ConnectivityData {
	public enum ConnectionType { WIFI, _4G, _3G, EDGE, GPRS, NONE }

	public int ApplicableBitRate = 0;
	public ConnectionType Connection = ConnectionType.NONE;
}
