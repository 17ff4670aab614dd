/*
 * Builds the account and server settings screens of a header-based preference activity. The
 * activity loads its headers from a resource and accepts only its two nested fragments. Each
 * fragment inflates its preference XML in onCreate, copies the stored values into the summaries
 * and registers itself as the change listener. Every edit goes through onPreferenceChange, which
 * writes the value itself and returns false. A new username logs the user out, any server edit
 * clears the "default settings" box, and checking that box writes default values into the five
 * server text fields.
 */
package com.elvenia.mobileapp.application;

import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.preferences.BasePreferenceActivity;
import com.elvenia.mobileapp.headless.LogOut;

import java.util.List;

public class Settings extends BasePreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		// The headers XML names the fragments to open, and each one must pass isValidFragment
		// below or the framework refuses to show it.
		loadHeadersFromResource(R.xml.settings_headers, target);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		default:
			// Do nothing
		}

		// Returns true for every item, including unhandled ones, so no item is passed on to the
		// superclass.
		return true;
	}

	// Only the fragments of this activity may be shown
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// The framework passes the fully qualified class name taken from a header or from
		// EXTRA_SHOW_FRAGMENT, so only these two exact names are accepted.
		if (UserSettings.class.getName().equals(fragmentName) || ServerSettings.class.getName().equals(fragmentName)) {
			return true;
		}
		return false;
	}

	@SuppressWarnings("deprecation")
	public static class UserSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		private EditTextPreference m_Username;
		private EditTextPreference m_Password;
		@SuppressWarnings("unused")
		private CheckBoxPreference m_StorePassword;

		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			addPreferencesFromResource(R.xml.account_settings);
			m_Username = (EditTextPreference) findPreference("username_pref");
			m_Username.setSummary(m_Username.getText());
			m_Password = (EditTextPreference) findPreference("password_pref");
			String oldSumPassword = m_Password.getText();
			// Masks the summary: each ASCII letter, each digit and each of !, ~, # and $ becomes
			// *, while other characters stay as they are, so "ab-1" shows as "**-*". getText()
			// returns null when nothing is stored, so password_pref needs a stored or default
			// value before this runs.
			String newSumPassword = oldSumPassword.replaceAll("[[A-Z][a-z][0-9][!~#$]]", "*");
			m_Password.setSummary(newSumPassword);

			m_Username.setOnPreferenceChangeListener(this);
			m_Password.setOnPreferenceChangeListener(this);

		}

		@Override
		public boolean onPreferenceChange(Preference pref, Object obj) {

			String key = pref.getKey();

			// Matches by substring of the key, so any key containing "username_pref" takes this
			// branch.
			if (key.contains("username_pref")) {
				String username = (String) obj;
				m_Username.setText(username);
				m_Username.setSummary(username);
				// Only a username change ends the current session, using the application context;
				// a password change does not.
				LogOut.logout(getActivity().getApplicationContext());

			} else if (key.contains("password_pref")) {
				String password = (String) obj;
				String newSumPassword = password.replaceAll("[[A-Z][a-z][0-9][!~#$]]", "*");
				m_Password.setText(password);
				m_Password.setSummary(newSumPassword);
			}
			// Returning false stops the framework from saving the value again; setText above has
			// already stored it, and the summary is updated by hand.
			return false;
		}

	}

	@SuppressWarnings("deprecation")
	public static class ServerSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {

		private EditTextPreference m_Host;
		private EditTextPreference m_Port;
		private EditTextPreference m_HttpPort;
		private EditTextPreference m_WebServiceUrl;
		private EditTextPreference m_EncryptionPort;
		private CheckBoxPreference m_SSLEnable;
		private CheckBoxPreference m_DefaultSettings;
		private CheckBoxPreference m_UseAAD;
		private CheckBoxPreference m_UseWebAPI;

		/**
		 * Set by each branch that edits a server value and cleared at the end of the same call, so
		 * it never carries over from one change to the next.
		 */
		private boolean changeSettings = false;

		@Override
		public void onCreate(Bundle icicle) {
			super.onCreate(icicle);
			addPreferencesFromResource(R.xml.server_settings);

			m_Host = (EditTextPreference) findPreference("host_pref");
			m_Host.setSummary(m_Host.getText());
			m_Port = (EditTextPreference) findPreference("port_pref");
			m_Port.setSummary(m_Port.getText());
			m_EncryptionPort = (EditTextPreference) findPreference("encryption_port_pref");
			m_EncryptionPort.setSummary(m_EncryptionPort.getText());
			m_HttpPort = (EditTextPreference) findPreference("http_port_pref");
			m_HttpPort.setSummary(m_HttpPort.getText());
			m_WebServiceUrl = (EditTextPreference) findPreference("webservice_url_pref");
			m_WebServiceUrl.setSummary(m_WebServiceUrl.getText());
			m_DefaultSettings = (CheckBoxPreference) findPreference("server_settings_default_pref");
			m_SSLEnable = (CheckBoxPreference) findPreference("ssl_pref");
			m_UseWebAPI = (CheckBoxPreference) findPreference("webapi_pref");
			m_UseAAD = (CheckBoxPreference) findPreference("aad_pref");

			m_Host.setOnPreferenceChangeListener(this);
			m_Port.setOnPreferenceChangeListener(this);
			m_EncryptionPort.setOnPreferenceChangeListener(this);
			m_HttpPort.setOnPreferenceChangeListener(this);
			m_WebServiceUrl.setOnPreferenceChangeListener(this);
			m_DefaultSettings.setOnPreferenceChangeListener(this);
			m_UseAAD.setOnPreferenceChangeListener(this);
			m_UseWebAPI.setOnPreferenceChangeListener(this);

		}

		@Override
		public boolean onPreferenceChange(Preference pref, Object obj) {

			String key = pref.getKey();

			if (key.contains("host_pref")) {
				String host = (String) obj;
				m_Host.setText(host);
				m_Host.setSummary(host);
				changeSettings = true;

			} else if (key.equalsIgnoreCase("port_pref")) {
				String port = (String) obj;
				m_Port.setText(port);
				m_Port.setSummary(port);
				changeSettings = true;

			} else if (key.contains("http_port_pref")) {
				String httpPort = (String) obj;
				m_HttpPort.setText(httpPort);
				m_HttpPort.setSummary(httpPort);
				changeSettings = true;

			} else if (key.contains("webservice_url_pref")) {
				String wsUrl = (String) obj;
				m_WebServiceUrl.setText(wsUrl);
				m_WebServiceUrl.setSummary(wsUrl);
				changeSettings = true;

			} else if (key.contains("encryption_port_pref")) {
				String encryptionPort = (String) obj;
				m_EncryptionPort.setText(encryptionPort);
				m_EncryptionPort.setSummary(encryptionPort);
				changeSettings = true;

			} else if (key.contains("aad_pref")) {
				// The change listener runs before the new value is applied, so the box still shows
				// its old state; unchecked means AAD is being turned on, which also turns Web API
				// on.
				if (m_UseAAD.isChecked() == false) {
					m_UseWebAPI.setChecked(true);
					m_UseAAD.setChecked(true);
				} else {
					m_UseAAD.setChecked(false);
				}
				changeSettings = true;

			} else if (key.contains("webapi_pref")) {
				// Toggled by hand, because returning false leaves the checkbox unchanged.
				m_UseWebAPI.setChecked(!m_UseWebAPI.isChecked());
				changeSettings = true;

			} else if (key.contains("server_settings_default_pref")) {
				// A checkbox passes a Boolean, so the text is "true" or "false"; only "true" is
				// acted on.
				String default_pref = obj.toString();

				if (default_pref.contentEquals("true")) {

					m_Host.setText(getResources().getString(R.string.DefaultHost));
					m_Host.setSummary(getResources().getString(R.string.DefaultHost));
					m_Port.setText(getResources().getString(R.string.DefaultPort));
					m_Port.setSummary(getResources().getString(R.string.DefaultPort));
					m_HttpPort.setText(getResources().getString(R.string.DefaultHttpPort));
					m_HttpPort.setSummary(getResources().getString(R.string.DefaultHttpPort));
					m_WebServiceUrl.setText(getResources().getString(R.string.DefaultWebserviceUrl));
					m_WebServiceUrl.setSummary(getResources().getString(R.string.DefaultWebserviceUrl));
					m_EncryptionPort.setText(getResources().getString(R.string.DefaultEncryptionPort));
					m_EncryptionPort.setSummary(getResources().getString(R.string.DefaultEncryptionPort));
					m_DefaultSettings.setChecked(true);
					m_SSLEnable.setChecked(true);
					// SSL is switched on and Web API off, while the AAD box keeps its current
					// state.
					m_UseWebAPI.setChecked(false);

					// Cleared so the block below does not uncheck the default box that was just
					// set.
					changeSettings = false;
				}

			}

			// uncheck default settings, because something has changed in
			// settings
			if (changeSettings == true) {
				// Any edit of a single server value means the defaults no longer apply.
				m_DefaultSettings.setChecked(false);
				changeSettings = false;
			}

			return false;
		}

	}

}
