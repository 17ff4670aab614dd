/*
 * Opens each settings page as a fragment inside the PreferenceActivity it is nested in, passes
 * values straight to the page's change listeners, and checks what ends up in the default shared
 * preferences. Because type() calls only the listener, the assertions show what the listeners
 * themselves write, reset or refuse.
 */
package com.elvenia.mobileapp.application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import com.elvenia.mobileapp.wirelesscam.WifiCamSettings;

/** The Settings pages keep what is typed. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

	/** A settings page, on the settings screen it belongs to. */
	private PreferenceFragment open(Class<?> page) {
		// Each page class is nested in its screen's activity. A class nested in a non-Activity
		// would throw ClassCastException here, and a top-level class would throw
		// NullPointerException.
		Class<? extends Activity> screen = page.getEnclosingClass().asSubclass(Activity.class);
		// EXTRA_SHOW_FRAGMENT makes the PreferenceActivity open directly on the fragment named by
		// its class.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen)
				.putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, page.getName());
		Activity settings = Robolectric.buildActivity(screen, intent).setup().get();
		// The page is taken to be the first fragment attached.
		return (PreferenceFragment) settings.getFragmentManager().getFragments().get(0);
	}

	private static void type(PreferenceFragment page, String key, Object value) {
		Preference pref = page.findPreference(key);
		// No dialog is involved, so a value is stored only if the listener stores it. A key
		// without a listener throws NullPointerException.
		pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	@Test
	public void serverSettingsKeepValuesAndDefaultsRestoreThem() {
		PreferenceFragment page = open(Settings.ServerSettings.class);
		type(page, "host_pref", "media.example");
		type(page, "http_port_pref", "9090");
		assertEquals("media.example", prefs.getString("host_pref", ""));
		assertEquals("9090", prefs.getString("http_port_pref", ""));
		// Typing any server value switches the defaults flag off.
		assertFalse(prefs.getBoolean("server_settings_default_pref", true));

		type(page, "server_settings_default_pref", Boolean.TRUE);
		assertEquals("127.0.0.1", prefs.getString("host_pref", ""));
		assertEquals("8080", prefs.getString("http_port_pref", ""));
		assertTrue(prefs.getBoolean("ssl_pref", false));
		assertFalse(prefs.getBoolean("webapi_pref", true));
	}

	@Test
	public void aRefusedCameraAddressLeavesTheStoredOne() {
		PreferenceFragment page = open(WifiCamSettings.WifiSettings.class);
		EditTextPreference end = (EditTextPreference) page.findPreference("wificam_skip_tether_end_range_ref");
		// The first value is accepted and stored through setText. The second is not an address, so
		// the listener returns false, setText is skipped, and the first value stays.
		for (String typed : new String[] { "127.0.0.79", "camera-79" })
			if (end.getOnPreferenceChangeListener().onPreferenceChange(end, typed)) // as the preference's dialog does on OK
				end.setText(typed);
		assertEquals("127.0.0.79", prefs.getString("wificam_skip_tether_end_range_ref", ""));
	}

	@Test
	public void changingTheUserEndsTheSession() {
		prefs.edit().putBoolean("check_credential_pref", true).commit();
		PreferenceFragment page = open(Settings.UserSettings.class);
		type(page, "password_pref", "pw");
		// Changing only the password leaves the session flag set.
		assertTrue(prefs.getBoolean("check_credential_pref", false));
		type(page, "username_pref", "bob");
		assertEquals("bob", prefs.getString("username_pref", ""));
		assertEquals("pw", prefs.getString("password_pref", ""));
		// A new user name keeps both typed values but clears the flag, so the next start checks
		// the credentials again.
		assertFalse(prefs.getBoolean("check_credential_pref", true));
	}
}
