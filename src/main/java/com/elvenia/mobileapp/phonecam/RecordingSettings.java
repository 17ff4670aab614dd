/*
 * Shows recording preferences through one header list and one fragment, RecSettings. RecSettings
 * loads the video bitrate and resolution choices from XML, shows them as summaries and stores
 * changes itself. It has no warning dialog or GPS handling, unlike the broadcast profile screens.
 */
package com.elvenia.mobileapp.phonecam;

import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.MenuItem;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.preferences.BasePreferenceActivity;

import java.util.List;

public class RecordingSettings extends BasePreferenceActivity
{
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {

        loadHeadersFromResource(R.xml.rec_settings_headers, target);
    }

    //User has selected either the up button or an item from the options menu
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Returns true for every item, so all are consumed; only home closes the activity.
        switch (item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }
    
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        // The framework may build only RecSettings from an intent or header.
        return RecSettings.class.getName().equals(fragmentName);
    }

    public static class RecSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener
    {
        private ListPreference m_RecVideoRes;
        private ListPreference m_RecVideoBitrate;

        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.recsettings); //Load preference items from XML

            m_RecVideoBitrate = (ListPreference) findPreference("rec_video_bitrate_pref");
            m_RecVideoBitrate.setSummary(m_RecVideoBitrate.getEntry());

            m_RecVideoRes = (ListPreference) findPreference("rec_video_res_pref");
            m_RecVideoRes.setSummary(m_RecVideoRes.getEntry());


            m_RecVideoBitrate.setOnPreferenceChangeListener(this);
            m_RecVideoRes.setOnPreferenceChangeListener(this);
        }

        /**
         * Casts obj to String before checking the key, so any preference routed here must deliver
         * a String. Keys are matched by substring. Returning false stops the framework from saving
         * again after setValue has stored the value.
         */
        @Override
        public boolean onPreferenceChange(Preference pref, Object obj)
        {
            String target = pref.getKey();
            String val = (String) obj;

            // Audio bitrate changes are ignored here
            if (!target.contains("rec_audio_bitrate_pref")) {
                if (target.contains("rec_video_bitrate_pref")) {
                    m_RecVideoBitrate.setValue(val);
                    m_RecVideoBitrate.setSummary(m_RecVideoBitrate.getEntry());
                } else if (target.contains("rec_video_res_pref")) {
                    m_RecVideoRes.setValue(val);
                    // The summary shows the raw value rather than the entry label.
                    m_RecVideoRes.setSummary(val);
                }
            }

            return false;
        }
    }
}
