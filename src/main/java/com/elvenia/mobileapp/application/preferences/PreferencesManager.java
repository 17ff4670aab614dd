/*
 * Wraps the default SharedPreferences in three inner helpers that share one m_Prefs and its
 * private get and put methods, so each accessor names one fixed key. Every setter writes with
 * commit before returning. Boolean getters default to false, string getters to the default given
 * with each key, and bitrate getters to Integer.MIN_VALUE. A user key and its server copy differ
 * by the "server_" prefix, as in wificam_is_matrix_pref and server_wificam_is_matrix_pref.
 */
package com.elvenia.mobileapp.application.preferences;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Typed access to the wireless camera preferences: the ones the user sets (mDefaultPreferences),
 * the copy of the server's camera settings (mDefaultServerPreferences) and the live bitrates
 * (mBroadCastingPreferences). All live in the app's default SharedPreferences.
 */
public class PreferencesManager {
	/**
	 * Every PreferencesManager built from a context of the same app reads the same default file,
	 * so separate instances see each other's writes.
	 */
	private final SharedPreferences m_Prefs;

	/**
	 * The helpers are inner, not static, classes because they reach the outer m_Prefs; they exist
	 * only through these fields, one set per manager.
	 */
	public final DefaultPreferences mDefaultPreferences = new DefaultPreferences();
	public final DefaultServerPreferences mDefaultServerPreferences = new DefaultServerPreferences();
	public final BroadCastingPreferences mBroadCastingPreferences = new BroadCastingPreferences();

	public PreferencesManager(Context context) {
		m_Prefs = PreferenceManager.getDefaultSharedPreferences(context);
	}

	private String getString(String key, String def) {
		return m_Prefs.getString(key, def);
	}

	private void putString(String key, String value) {
		// commit writes synchronously and its success result is discarded. Each call opens its own
		// editor, so consecutive setters are separate writes, not one transaction.
		m_Prefs.edit().putString(key, value).commit();
	}

	/**
	 * A missing key reads as false, so a flag that was never set counts as off.
	 */
	private boolean getBoolean(String key) {
		return m_Prefs.getBoolean(key, false);
	}

	private void putBoolean(String key, boolean value) {
		m_Prefs.edit().putBoolean(key, value).commit();
	}

	public class DefaultPreferences {
		public boolean GetShowAllCamPreference() { return getBoolean("wificam_showallcam_pref"); }
		public void SetShowAllCameras(boolean value) { putBoolean("wificam_showallcam_pref", value); }
		public boolean GetSkipTether() { return getBoolean("wificam_skip_tether_pref"); }
		public void SetSkipTether(boolean value) { putBoolean("wificam_skip_tether_pref", value); }
		public boolean GetManualTether() { return getBoolean("wificam_manual_tether_setup_pref"); }
		public void SetManualTether(boolean value) { putBoolean("wificam_manual_tether_setup_pref", value); }
		public boolean GetWifiDirect() { return getBoolean("wificam_wifi_direct_pref"); }
		public void SetWifiDirect(boolean value) { putBoolean("wificam_wifi_direct_pref", value); }
		/**
		 * This is the same key that OncallBodycam.isMatrixCamera reads directly, so both always
		 * see the same value.
		 */
		public boolean GetIsMatrix() { return getBoolean("wificam_is_matrix_pref"); }
		public void SetIsMatrix(boolean value) { putBoolean("wificam_is_matrix_pref", value); }
		/** The first address of the range swept for cameras; this machine unless set. */
		public String GetSkipTetherStartRange() { return getString("wificam_skip_tether_start_range_ref", "127.0.0.1"); }
		public String GetSkipTetherStopRange() { return getString("wificam_skip_tether_end_range_ref", "127.0.0.20"); }
		public String GetWifiDirectCameraName() { return getString("wificam_wifi_direct_camera_name_pref", ""); }
		public void SetWifiDirectCameraName(String value) { putString("wificam_wifi_direct_camera_name_pref", value); }
		/**
		 * This is the same username_pref that the launcher checks before it logs in.
		 */
		public String GetUserName() { return getString("username_pref", ""); }
		/**
		 * Only setters exist for the tether SSID and password; this helper never reads them back.
		 */
		public void SetSSID(String value) { putString("wificam_tether_ssid_pref", value); }
		public void SetPassword(String value) { putString("wificam_tether_password_pref", value); }
	}

	public class DefaultServerPreferences {
		/**
		 * Lets a caller tell a server value that was never stored from one stored as false or
		 * empty, since the getters return those same defaults for missing keys. The full key must
		 * be given, for example "server_wificam_skip_tether_pref".
		 */
		public boolean contains(String key) { return m_Prefs.contains(key); }
		public boolean GetServerIsMatrix() { return getBoolean("server_wificam_is_matrix_pref"); }
		public void SetServerIsMatrix(boolean value) { putBoolean("server_wificam_is_matrix_pref", value); }
		public String GetServerSSID() { return getString("server_wificam_tether_ssid_pref", ""); }
		public void SetServerSSID(String value) { putString("server_wificam_tether_ssid_pref", value); }
		public String GetServerPassword() { return getString("server_wificam_tether_password_pref", ""); }
		public void SetServerPassword(String value) { putString("server_wificam_tether_password_pref", value); }
		/**
		 * The AP SSID and password are only written here; no getter in this class reads them.
		 */
		public void SetServerAPSsid(String value) { putString("server_wificam_ap_ssid_pref", value); }
		public void SetServerAPPassword(String value) { putString("server_wificam_ap_password_pref", value); }
		public String GetServerWifiDirectCameraName() { return getString("server_wificam_wifi_direct_camera_name_pref", ""); }
		public void SetServerWifiDirectCameraName(String value) { putString("server_wificam_wifi_direct_camera_name_pref", value); }
		public boolean GetServerWifiDirect() { return getBoolean("server_wificam_wifi_direct_pref"); }
		public void SetServerWifiDirect(boolean value) { putBoolean("server_wificam_wifi_direct_pref", value); }
		public boolean GetServerManualTether() { return getBoolean("server_wificam_manual_tether_setup_pref"); }
		public void SetServerManualTether(boolean value) { putBoolean("server_wificam_manual_tether_setup_pref", value); }
		public boolean GetServerSkipTether() { return getBoolean("server_wificam_skip_tether_pref"); }
		public void SetServerSkipTether(boolean value) { putBoolean("server_wificam_skip_tether_pref", value); }
	}

	/** Live bitrates per network; Integer.MIN_VALUE when not set. */
	public class BroadCastingPreferences {
		/**
		 * The key must hold an int: SharedPreferences.getInt throws ClassCastException when it
		 * holds another type, such as a String.
		 */
		public int GetWifiCamLiveBitrate() { return m_Prefs.getInt("wificam_wifi_live_bitrate_pref", Integer.MIN_VALUE); }
		/**
		 * A stored Integer.MIN_VALUE reads back exactly like an unset key, and Connectivity turns
		 * both into 0.
		 */
		public void SetWifiCamLiveBitrate(int value) { m_Prefs.edit().putInt("wificam_wifi_live_bitrate_pref", value).commit(); }
		public int Get4GCamLiveBitrate() { return m_Prefs.getInt("wificam_4g_live_bitrate_pref", Integer.MIN_VALUE); }
		public void Set4GCamLiveBitrate(int value) { m_Prefs.edit().putInt("wificam_4g_live_bitrate_pref", value).commit(); }
		public int Get3GCamLiveBitrate() { return m_Prefs.getInt("wificam_3g_live_bitrate_pref", Integer.MIN_VALUE); }
		public void Set3GCamLiveBitrate(int value) { m_Prefs.edit().putInt("wificam_3g_live_bitrate_pref", value).commit(); }
		public int GetEdgeCamLiveBitrate() { return m_Prefs.getInt("wificam_edge_live_bitrate_pref", Integer.MIN_VALUE); }
		public void SetEdgeCamLiveBitrate(int value) { m_Prefs.edit().putInt("wificam_edge_live_bitrate_pref", value).commit(); }
		public int GetGPRSCamLiveBitrate() { return m_Prefs.getInt("wificam_gprs_live_bitrate_pref", Integer.MIN_VALUE); }
		public void SetGPRSCamLiveBitrate(int value) { m_Prefs.edit().putInt("wificam_gprs_live_bitrate_pref", value).commit(); }
	}
}
