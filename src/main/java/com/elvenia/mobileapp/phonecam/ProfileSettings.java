/*
 * Hosts the broadcast video-profile preference screens. The activity picks a header list from the
 * launching intent, and the framework then builds one of two nested PreferenceFragment classes;
 * isValidFragment allows only GeneralSettings and DjiBroadcastSettings. Each fragment loads its
 * preferences from XML, copies the current selections into summaries, and handles every change
 * itself in onPreferenceChange. Certain higher bitrates and the 640x480 resolution open a
 * WarningDialog through showWarning. GeneralSettings also calls the host activity's setGPS, so it
 * must be hosted by ProfileSettings.
 */
package com.elvenia.mobileapp.phonecam;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.preferences.BasePreferenceActivity;

import java.util.List;

public class ProfileSettings extends BasePreferenceActivity
{
    /**
     * Shows the drone header list only when PreferenceActivity.EXTRA_SHOW_FRAGMENT names
     * DjiBroadcastSettings. A missing intent, a missing extra or any other fragment name falls
     * through to the general broadcaster headers.
     */
    @Override
    public void onBuildHeaders(List<PreferenceActivity.Header> target) {

        Intent i = getIntent();
        if(i != null && DjiBroadcastSettings.class.getName().equals(i.getStringExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT)))
        {
            loadHeadersFromResource(R.xml.dji_drone_stream_settings_headers, target);
        }

        else
        {
            loadHeadersFromResource(R.xml.broadcaster_settings_headers, target);
        }
    }

    /**
     * PreferenceActivity checks this before it builds a fragment named in an intent or header. A
     * new settings fragment must be added here or it will be refused.
     */
    @Override
    protected boolean isValidFragment(String fragmentName)
    {
        return GeneralSettings.class.getName().equals(fragmentName)
                || DjiBroadcastSettings.class.getName().equals(fragmentName);
    }

    //User has selected either the up button or an item from the options menu
    public boolean onOptionsItemSelected (MenuItem item)
    {
        // Returns true for every item, including ones not matched here, so no other handler sees
        // them. Only the home (up) item does anything, and it closes the activity.
        switch (item.getItemId())
        {

            case android.R.id.home:
                finish();
                break;
        }
        return true;
    }

    /**
     * Only prompts the user. If the GPS provider is off, it shows a toast, opens the system
     * location settings and returns without waiting, so GPS may still be off afterwards. Nothing
     * happens when GPS is already on.
     */
    public void setGPS()
    {
        final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER))
        {
            Toast.makeText(this, "Please enable GPS satellites.", Toast.LENGTH_LONG).show();
            Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            startActivity(myIntent);
        }
    }

    /**
     * Works like GeneralSettings but for the drone stream profile. Its preference keys come from
     * string resources rather than literals, and it has no GPS or recording-name handling.
     */
    public static class DjiBroadcastSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener
    {
        /**
         * WarningDialog renders this with Html.fromHtml. The anchor is tappable because the dialog
         * sets LinkMovementMethod.
         */
        private static String m_WarningStr= "<body><b>WARNING</b>: Changing Video Profile settings will affect the amount of data mView uses and may impact performance on your device. If you are not sure how to use these settings visit <a href=\"http://www.videovendor.example/bestpractice.htm\">http://www.videovendor.example/bestpractice.htm </a></body>";
        private ListPreference m_WifiVideoBitrate;
        private ListPreference m_WifiVideoRes;
        private ListPreference m_MobVideoRes;
        private ListPreference m_MobVideoBitrate;
        private ListPreference m_ReconnectTimeoutTable;

        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // Must run before the lookups below. Each lookup is cast to ListPreference and used at
            // once, so the XML must define every key with that type or onCreate throws.
            addPreferencesFromResource(R.xml.dji_drone_stream_profile); //Load preference items from XML

            m_WifiVideoBitrate = (ListPreference) findPreference(getString(R.string.dji_drone_wifi_video_bitrate_pref));
            // getEntry gives the human-readable label of the stored value, so the summary shows
            // the current choice when the screen opens.
            m_WifiVideoBitrate.setSummary(m_WifiVideoBitrate.getEntry());

            m_WifiVideoRes = (ListPreference) findPreference(getString(R.string.dji_drone_wifi_video_res_pref));
            m_WifiVideoRes.setSummary(m_WifiVideoRes.getEntry());

            m_MobVideoBitrate = (ListPreference) findPreference(getString(R.string.dji_drone_mobile_video_bitrate_pref));
            m_MobVideoBitrate.setSummary(m_MobVideoBitrate.getEntry());

            m_MobVideoRes = (ListPreference) findPreference(getString(R.string.dji_drone_mobile_video_res_pref));
            m_MobVideoRes.setSummary(m_MobVideoRes.getEntry());

            m_WifiVideoBitrate.setOnPreferenceChangeListener(this);
            m_WifiVideoRes.setOnPreferenceChangeListener(this);
            m_MobVideoBitrate.setOnPreferenceChangeListener(this);
            m_MobVideoRes.setOnPreferenceChangeListener(this);
            m_ReconnectTimeoutTable = (ListPreference) findPreference(getString(R.string.dji_drone_auto_reconnect_pref));
            m_ReconnectTimeoutTable.setSummary(m_ReconnectTimeoutTable.getEntry());
            m_ReconnectTimeoutTable.setOnPreferenceChangeListener(this);
        }

        /**
         * A single fixed tag keeps at most one warning attached: any earlier dialog with that tag
         * is removed in the same transaction before the new one is shown. Adding to the back stack
         * lets Back dismiss the dialog by popping the transaction, and show commits the
         * transaction itself.
         */
        private void showWarning()
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("warningdialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            WarningDialog warnDialog = WarningDialog.newInstance();
            warnDialog.show(ft, "warningdialog");

        }

        /**
         * Runs before the new value is saved. Keys are compared by substring, so the first branch
         * whose key text appears in the preference key wins. Each branch stores the value with
         * setValue and updates the summary. Warning thresholds are substring tests too: a Wi-Fi
         * bitrate value containing "700" or "1000" triggers showWarning, and a mobile bitrate
         * value also triggers it on "500".
         */
        @Override
        public boolean onPreferenceChange(Preference pref, Object obj)
        {
            String target = pref.getKey();

            if (target.contains(getString(R.string.dji_drone_wifi_video_bitrate_pref)))
            {
                String val = (String) obj;
                m_WifiVideoBitrate.setValue(val);
                m_WifiVideoBitrate.setSummary(m_WifiVideoBitrate.getEntry());

                if (val.contains("700") || val.contains("1000")) {
                    showWarning();
                }
            }

            else if (target.contains(getString(R.string.dji_drone_wifi_video_res_pref)))
            {
                String val = (String) obj;
                m_WifiVideoRes.setValue(val);
                // Unlike the bitrate branches, the summary here is the raw value, such as 640x480,
                // rather than the entry label.
                m_WifiVideoRes.setSummary(val);

                if (val.contains("640x480")) {
                    showWarning();
                }
            }

            else if (target.contains(getString(R.string.dji_drone_auto_reconnect_pref)))
            {
                String val = (String) obj;
                m_ReconnectTimeoutTable.setValue(val);
                m_ReconnectTimeoutTable.setSummary(m_ReconnectTimeoutTable.getEntry());

            }
            else if (target.contains(getString(R.string.dji_drone_mobile_video_bitrate_pref)))
            {
                String val = (String) obj;
                m_MobVideoBitrate.setValue(val);
                m_MobVideoBitrate.setSummary(m_MobVideoBitrate.getEntry());

                if (val.contains("500") || val.contains("700") || val.contains("1000")) {
                    showWarning();
                }
            }

            else if (target.contains(getString(R.string.dji_drone_mobile_video_res_pref)))
            {
                String val = (String) obj;
                m_MobVideoRes.setValue(val);
                m_MobVideoRes.setSummary(val);

                if (val.contains("640x480"))
                    showWarning();
            }

            // Returning false stops the framework from persisting obj again, because setValue
            // above has already stored it.
            return false;

        }

        /**
         * Holds no fields. Its content comes entirely from the enclosing class's static warning
         * string, so nothing needs restoring when it is recreated.
         */
        public static class WarningDialog extends DialogFragment
        {
            public static WarningDialog newInstance() {
                return new WarningDialog();
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);

                // Builds a plain Dialog with a custom style and layout. The layout must contain a
                // TextView with id WarningText, or the lines below fail on a null view.
                final Dialog dialog = new Dialog(getActivity(), R.style.DialogCustomWhite);
                dialog.setContentView(R.layout.change_broadcast_settings_warning);

                TextView introText = (TextView) dialog.findViewById(R.id.WarningText);
                introText.setText(Html.fromHtml(m_WarningStr, null, null));
                introText.setMovementMethod(LinkMovementMethod.getInstance());

                return dialog;

            }
        }

    }


    /**
     * The main broadcast profile screen, keyed by literal preference names. Besides the Wi-Fi and
     * mobile video settings, it handles the GPS checkbox, the default recording name and the
     * reconnect timeout.
     */
    public static class GeneralSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener
    {
        private static String m_WarningStr= "<body><b>WARNING</b>: Changing Video Profile settings will affect the amount of data mView uses and may impact performance on your device. If you are not sure how to use these settings visit <a href=\"http://www.videovendor.example/bestpractice.htm\">http://www.videovendor.example/bestpractice.htm </a></body>";
        private ListPreference m_WifiVideoBitrate;
        private ListPreference m_WifiVideoRes;
        private ListPreference m_WifiAudioBitrate;

        private ListPreference m_MobVideoRes;
        private ListPreference m_MobVideoBitrate;
        private ListPreference m_MobAudioBitrate;
        private EditTextPreference m_DefaultRecordingName;
        private CheckBoxPreference m_UseGPS;
        private ListPreference m_ReconnectTimeoutTable;


        public void onCreate(Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.profilesettings); //Load preference items from XML
            
            m_UseGPS = (CheckBoxPreference) findPreference("use_gps_pref");
            m_UseGPS.setOnPreferenceChangeListener(this);

            m_WifiVideoBitrate = (ListPreference) findPreference("wifi_video_bitrate_pref");
            m_WifiVideoBitrate.setSummary(m_WifiVideoBitrate.getEntry());
            
            m_WifiVideoRes = (ListPreference) findPreference("wifi_video_res_pref");
            m_WifiVideoRes.setSummary(m_WifiVideoRes.getEntry());

            m_MobVideoBitrate = (ListPreference) findPreference("mobile_video_bitrate_pref");
            m_MobVideoBitrate.setSummary(m_MobVideoBitrate.getEntry());
            
            m_MobVideoRes = (ListPreference) findPreference("mobile_video_res_pref");
            m_MobVideoRes.setSummary(m_MobVideoRes.getEntry());

            m_WifiVideoBitrate.setOnPreferenceChangeListener(this);
            m_WifiVideoRes.setOnPreferenceChangeListener(this);
            m_MobVideoBitrate.setOnPreferenceChangeListener(this);
            m_MobVideoRes.setOnPreferenceChangeListener(this);
            m_DefaultRecordingName = (EditTextPreference) findPreference("recording_default_pref");
            // An EditTextPreference has no entry label, so its text itself becomes the summary.
            m_DefaultRecordingName.setSummary(m_DefaultRecordingName.getText());
            m_DefaultRecordingName.setOnPreferenceChangeListener(this);
            m_ReconnectTimeoutTable = (ListPreference) findPreference("auto_reconnect_pref");
            m_ReconnectTimeoutTable.setSummary(m_ReconnectTimeoutTable.getEntry());
            m_ReconnectTimeoutTable.setOnPreferenceChangeListener(this);
        }

        private void showWarning()
        {
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            Fragment prev = getFragmentManager().findFragmentByTag("warningdialog");
            if (prev != null) {
                ft.remove(prev);
            }
            ft.addToBackStack(null);

            WarningDialog warnDialog = WarningDialog.newInstance();
            warnDialog.show(ft, "warningdialog");

        }

        @Override
        public boolean onPreferenceChange(Preference pref, Object obj)
        {
            String target = pref.getKey();

            // The checkbox still holds its old state here, because the change has not yet been
            // applied. The branch inverts that state itself and ignores obj. Turning it on first
            // calls setGPS on the hosting activity (the cast needs a ProfileSettings host), then
            // checks the box whether or not GPS was actually enabled.
            if (pref.getKey().contains("use_gps_pref"))
            {
                if (!m_UseGPS.isChecked())
                {
                    ((ProfileSettings)(getActivity())).setGPS();
                    m_UseGPS.setChecked(true);
                }
                else {
                    m_UseGPS.setChecked(false);
                }

            }
            else if (target.contains("wifi_video_bitrate_pref"))
            {
                String val = (String) obj;
                m_WifiVideoBitrate.setValue(val);
                m_WifiVideoBitrate.setSummary(m_WifiVideoBitrate.getEntry());

                if (val.contains("700") || val.contains("1000")) {
                    showWarning();
                }
            }

            else if (target.contains("wifi_video_res_pref"))
            {
                String val = (String) obj;
                m_WifiVideoRes.setValue(val);
                // The summary is the raw value, not the entry label used for bitrates.
                m_WifiVideoRes.setSummary(val);

                if (val.contains("640x480")) {
                    showWarning();
                }
            }
            else if (target.contains("auto_reconnect_pref"))
            {
                String val = (String) obj;
                m_ReconnectTimeoutTable.setValue(val);
                m_ReconnectTimeoutTable.setSummary(m_ReconnectTimeoutTable.getEntry());

            }
            else if (target.contains("mobile_video_bitrate_pref"))
            {
                String val = (String) obj;
                m_MobVideoBitrate.setValue(val);
                m_MobVideoBitrate.setSummary(m_MobVideoBitrate.getEntry());

                if (val.contains("500") || val.contains("700") || val.contains("1000")) {
                    showWarning();
                }
            }
            
            else if (target.contains("mobile_video_res_pref"))
            {
                String val = (String) obj;
                m_MobVideoRes.setValue(val);
                m_MobVideoRes.setSummary(val);

                if (val.contains("640x480"))
                    showWarning();
            }

            else if (target.contains("recording_default_pref"))
            {
                // Stores the typed name and shows it as the summary.
                String val = (String) obj;
                m_DefaultRecordingName.setText(val);
                m_DefaultRecordingName.setSummary(val);

            }

            return false;

        }

        public static class WarningDialog extends DialogFragment
        {
            public static WarningDialog newInstance() {
                return new WarningDialog();
            }

            @Override
            public Dialog onCreateDialog(Bundle savedInstanceState)
            {
                super.onCreate(savedInstanceState);

                final Dialog dialog = new Dialog(getActivity(), R.style.DialogCustomWhite);
                dialog.setContentView(R.layout.change_broadcast_settings_warning);

                TextView introText = (TextView) dialog.findViewById(R.id.WarningText);
                introText.setText(Html.fromHtml(m_WarningStr, null, null));
                introText.setMovementMethod(LinkMovementMethod.getInstance());

                return dialog;

            }
        }

    }
}
