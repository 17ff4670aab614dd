/*
 * Maps the active network to a ConnectivityData holding a connection type and a live bitrate. With
 * no connected network it returns the defaults, NONE and 0. Otherwise Wi-Fi, or else the mobile
 * subtype, picks one of the five bitrate getters of PreferencesManager, and a bitrate never stored
 * becomes 0.
 */
package com.elvenia.mobileapp.application;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.elvenia.mobileapp.application.preferences.PreferencesManager;

/**
 * Picks the camera's live bitrate from the broadcasting settings for the network in use.
 */
public class Connectivity {

	public static ConnectivityData GetApplicableBitRate(Context context) {
		ConnectivityData data = new ConnectivityData();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Returning here skips reading the preferences, so the caller gets NONE with a bitrate of
		// 0.
		if (info == null || !info.isConnected())
			return data;

		PreferencesManager pref = new PreferencesManager(context);
		int bitrate;
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			data.Connection = ConnectivityData.ConnectionType.WIFI;
			bitrate = pref.mBroadCastingPreferences.GetWifiCamLiveBitrate();
		} else {
			// Only LTE and NR count as 4G, and EDGE and GPRS have their own entries; every other
			// mobile subtype, known or not, falls to 3G.
			switch (info.getSubtype()) {
			case TelephonyManager.NETWORK_TYPE_LTE:
			case TelephonyManager.NETWORK_TYPE_NR:
				data.Connection = ConnectivityData.ConnectionType._4G;
				bitrate = pref.mBroadCastingPreferences.Get4GCamLiveBitrate();
				break;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				data.Connection = ConnectivityData.ConnectionType.EDGE;
				bitrate = pref.mBroadCastingPreferences.GetEdgeCamLiveBitrate();
				break;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				data.Connection = ConnectivityData.ConnectionType.GPRS;
				bitrate = pref.mBroadCastingPreferences.GetGPRSCamLiveBitrate();
				break;
			default:
				data.Connection = ConnectivityData.ConnectionType._3G;
				bitrate = pref.mBroadCastingPreferences.Get3GCamLiveBitrate();
			}
		}
		// The getters answer Integer.MIN_VALUE for a key never stored; for example, no saved 3G
		// bitrate gives 0 rather than a large negative rate.
		data.ApplicableBitRate = bitrate == Integer.MIN_VALUE ? 0 : bitrate;
		return data;
	}
}
