package com.elvenia.mobileapp.application;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.preferences.BasePreferenceActivity;

import java.util.List;

/**
 * Settings of the broadcaster's chat window, with one fragment, ChatViewSettings.
 */
public class ChatSettings extends BasePreferenceActivity {

	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		loadHeadersFromResource(R.xml.chat_settings_headers, target);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return ChatViewSettings.class.getName().equals(fragmentName);
	}

	/**
	 * Chat on or off, the font size (a String of sp) and the transparency in percent, which the
	 * broadcaster and the chat window read with getInt, so it is stored as an int here.
	 */
	public static class ChatViewSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener {
		private ListPreference m_FontSize;
		private ListPreference m_Transparency;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.chat_settings);

			m_FontSize = (ListPreference) findPreference("chat_font_size_pref");
			m_FontSize.setSummary(m_FontSize.getEntry());
			m_FontSize.setOnPreferenceChangeListener(this);

			m_Transparency = (ListPreference) findPreference("chat_transparent_pref");
			m_Transparency.setValue(Integer.toString(
					getPreferenceManager().getSharedPreferences().getInt("chat_transparent_pref", 50)));
			m_Transparency.setSummary(m_Transparency.getEntry());
			m_Transparency.setOnPreferenceChangeListener(this);
		}

		@Override
		public boolean onPreferenceChange(Preference pref, Object obj) {
			String val = (String) obj;
			if (pref == m_FontSize) {
				m_FontSize.setValue(val);
				m_FontSize.setSummary(m_FontSize.getEntry());
			} else if (pref == m_Transparency) {
				getPreferenceManager().getSharedPreferences().edit()
						.putInt("chat_transparent_pref", Integer.parseInt(val)).commit();
				m_Transparency.setValue(val);
				m_Transparency.setSummary(m_Transparency.getEntry());
			}
			// The values are stored above.
			return false;
		}
	}
}
