/*
 * Builds the wireless camera settings screen and keeps its options consistent. The activity loads
 * the headers and accepts only the nested fragment. The fragment inflates the preference XML and
 * routes most checkbox and text changes through one listener. That listener keeps enabled and
 * checked states in step around the matrix camera, tether mode, Wi-Fi Direct and audio boxes. Some
 * changes also start or stop ExternalCameraObserverService, ask the host activity to check GPS, or
 * wipe stored camera preferences and the recording database.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.MenuItem;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.preferences.BasePreferenceActivity;
import com.elvenia.mobileapp.headless.cameraobserver.ExternalCameraObserverService;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;

import java.util.List;
import java.util.regex.Pattern;

public class WifiCamSettings extends BasePreferenceActivity 
{
	@SuppressLint("NewApi")
	@Override
	public  void onBuildHeaders(List<Header> target) 
	{
		// Every fragment named in these headers must also pass isValidFragment below, or the
		// framework refuses to open it.
		loadHeadersFromResource(R.xml.wificam_settings_headers, target);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) 
	{
		switch(menuItem.getItemId())
		{
		    case android.R.id.home: 					// Handle toolbar/Actionbar menu actions here
	    							this.finish();
	    							break;

		    default		: 			break;
		}

		// Returns true for every item, including ones that match no case, so the menu event is
		// always reported as consumed.
		return true;
	}


	/**
	 * Called by the fragment when GPS broadcast is being turned on. It checks only the GPS
	 * provider. When that is off, it shows a toast and opens the system location settings, without
	 * waiting for the user to come back.
	 */
	public void setGPS() 
	{
		LocationManager lm = (LocationManager) getSystemService(this.LOCATION_SERVICE);
        boolean gpsStatus = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);

        if (gpsStatus == false)
        {
        	Toast.makeText(this, "Please enable GPS satellites.", Toast.LENGTH_LONG).show();
        	startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
	}

	@Override
	protected boolean isValidFragment(String fragmentName) 
	{
		// Only WifiSettings is allowed, so a new header fragment needs its class name accepted
		// here as well.
		return WifiSettings.class.getName().equals(fragmentName);
	}

	/**
	 * WifiSettings
	 *
	 * Preference fragment holding the wireless camera settings.
	 */
	public static class  WifiSettings extends PreferenceFragment implements Preference.OnPreferenceChangeListener
	{
		private CheckBoxPreference m_SkipTetherMode;
		private CheckBoxPreference m_ManualTetherSetup;
		private CheckBoxPreference m_UseGPS;
		private CheckBoxPreference m_EnableAudio;
		private CheckBoxPreference m_MakeAudioMaster;
		/**
		 * Works as a one-shot action: onCreate clears it and its change handler returns false, so
		 * it is never left stored as checked.
		 */
		private CheckBoxPreference m_ResetSettings;
		private CheckBoxPreference m_FastStartMode;
		private CheckBoxPreference m_IsMatrixCamera;
		private CheckBoxPreference m_ShowAllCameras;
		private CheckBoxPreference m_CamMatrixAutoRecord;
		private CheckBoxPreference m_CamOnCallAutoRecord;
		private CheckBoxPreference m_WifiDirect;

		private EditTextPreference m_WifiDirectCamName;

		/**
		 * The start and end addresses are checked against MviewConstant.IPADDRESS_PATTERN before
		 * they are stored.
		 */
		private EditTextPreference m_CamIPStartRange;
		private EditTextPreference m_CamIPEndRange;

		/**
		 * Removed from the screen in onCreate, but the reference is kept so its summary and
		 * listener can still be set.
		 */
		private Preference m_DefaultCamera;

		@Override
		public void onCreate(Bundle icicle) 
		{
			super.onCreate(icicle);
			
			// Must run before any findPreference call; until the XML is inflated, those lookups
			// find nothing.
			addPreferencesFromResource(R.xml.wificam_settings);

			PreferenceCategory wirelessCamera = (PreferenceCategory) findPreference("wireless_camera_pref");
			m_DefaultCamera = findPreference("wificam_default_pref");
			wirelessCamera.removePreference(m_DefaultCamera);

			m_SkipTetherMode = (CheckBoxPreference) findPreference("wificam_skip_tether_pref");
			m_ManualTetherSetup = (CheckBoxPreference) findPreference("wificam_manual_tether_setup_pref");
			m_WifiDirect = (CheckBoxPreference) findPreference("wificam_wifi_direct_pref");
			m_WifiDirectCamName = (EditTextPreference) findPreference("wificam_wifi_direct_camera_name_pref");
			m_WifiDirectCamName.setSummary(m_WifiDirectCamName.getText());

			m_EnableAudio = (CheckBoxPreference) findPreference("wificam_enable_audio_pref");
			m_MakeAudioMaster = (CheckBoxPreference) findPreference("wificam_master_stream_audio_pref");
			m_ResetSettings = (CheckBoxPreference) findPreference("wificam_reset_pref");
			m_FastStartMode = (CheckBoxPreference) findPreference("wificam_fast_start_pref");
			m_IsMatrixCamera = (CheckBoxPreference) findPreference("wificam_is_matrix_pref");
			m_ShowAllCameras = (CheckBoxPreference) findPreference("wificam_showallcam_pref");
			m_CamMatrixAutoRecord = (CheckBoxPreference) findPreference("wificam_auto_local_rec_broadcast_matrix_pref");
			m_CamOnCallAutoRecord = (CheckBoxPreference) findPreference("wificam_auto_local_rec_broadcast_oncall_pref");

			// Audio stays editable only for non-matrix setups, matching the matrix branch of
			// onPreferenceChange.
			m_EnableAudio.setEnabled(!m_IsMatrixCamera.isChecked());
			// Reopening the screen always shows the reset action unchecked.
			m_ResetSettings.setChecked(false);

			m_CamIPStartRange = (EditTextPreference) findPreference("wificam_skip_tether_start_range_ref");
			m_CamIPEndRange = (EditTextPreference) findPreference("wificam_skip_tether_end_range_ref");
			m_CamIPStartRange.setSummary(m_CamIPStartRange.getText());
			m_CamIPEndRange.setSummary(m_CamIPEndRange.getText());
			// The range fields are editable only when skip-tether is on and matrix is off. For
			// example, skip on with matrix on leaves both fields disabled.
			m_CamIPStartRange.setEnabled(m_SkipTetherMode.isChecked() && !m_IsMatrixCamera.isChecked());
			m_CamIPEndRange.setEnabled(m_SkipTetherMode.isChecked() && !m_IsMatrixCamera.isChecked());

			// The name field is editable only when both Wi-Fi Direct and matrix are checked; the
			// ternary yields the same value as the plain condition.
			m_WifiDirectCamName.setEnabled(m_WifiDirect.isChecked() && m_IsMatrixCamera.isChecked() ? true : false);

			m_WifiDirect.setEnabled(m_IsMatrixCamera.isChecked());
			m_ShowAllCameras.setEnabled(m_IsMatrixCamera.isChecked());

			// A non-matrix setup always shows all cameras, and that box is disabled by the line
			// above.
			if(!m_IsMatrixCamera.isChecked())
				m_ShowAllCameras.setChecked(true);

			PreferenceCategory streamingAutoRecord = (PreferenceCategory) findPreference("streaming_pref");

			// Exactly one of the two auto-record boxes stays in the streaming category, picked by
			// the matrix state. The matrix branch of onPreferenceChange performs the same swap.
			if(m_IsMatrixCamera.isChecked())
			{
				streamingAutoRecord.removePreference(m_CamOnCallAutoRecord);
				streamingAutoRecord.addPreference(m_CamMatrixAutoRecord);
			}
			else
			{
				streamingAutoRecord.removePreference(m_CamMatrixAutoRecord);
				streamingAutoRecord.addPreference(m_CamOnCallAutoRecord);
			}

			// m_FastStartMode, m_ShowAllCameras and the two auto-record boxes get no listener, so
			// the framework stores their changes without extra logic.
			m_WifiDirect.setOnPreferenceChangeListener(this);
			m_ManualTetherSetup.setOnPreferenceChangeListener(this);
			m_SkipTetherMode.setOnPreferenceChangeListener(this);
			m_EnableAudio.setOnPreferenceChangeListener(this);
			m_MakeAudioMaster.setOnPreferenceChangeListener(this);

			// Audio-master can be edited only while audio is enabled.
			m_MakeAudioMaster.setEnabled(m_EnableAudio.isChecked());
			m_CamIPStartRange.setOnPreferenceChangeListener(this);
			m_CamIPEndRange.setOnPreferenceChangeListener(this);
			m_WifiDirectCamName.setOnPreferenceChangeListener(this);
			m_IsMatrixCamera.setOnPreferenceChangeListener(this);

			m_UseGPS  = (CheckBoxPreference) findPreference("wificam_gps_broadcast_pref");
			m_UseGPS.setOnPreferenceChangeListener(this);

			SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
			String currDefaultMac = appPref.getString("wificam_default_mac_pref", "");
			String currDefaultName = appPref.getString("wificam_default_name_pref","");

			// An empty stored MAC shows "None". Otherwise the summary is the MAC and the name on
			// two lines, for example "mac\nname".
			if(!currDefaultMac.isEmpty())
				m_DefaultCamera.setSummary(currDefaultMac + "\n"+ currDefaultName);
			else
				m_DefaultCamera.setSummary("None");

			m_DefaultCamera.setOnPreferenceChangeListener(this);
			m_ResetSettings.setOnPreferenceChangeListener(this);
		}

		/**
		 * Compiled once per fragment instance. Because matching uses find(), a substring match is
		 * enough unless the pattern itself is anchored.
		 */
		Pattern pattern = Pattern.compile(MviewConstant.IPADDRESS_PATTERN);

		/**
		 * For a checkbox, isChecked() still returns the old state while this runs; the framework
		 * applies newValue only after a true return. So "!box.isChecked()" below means the box is
		 * being turned on. Returning true lets the framework store newValue; only the reset branch
		 * and a refused range address leave handled false.
		 */
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) 
		{
			boolean handled = false;
			String prefKey = preference.getKey();

			// Keys are compared ignoring case, and exactly one branch runs per change.
			if(prefKey.equalsIgnoreCase("wificam_reset_pref"))
			{
				// Returns false so the reset checkbox itself is never stored as checked
				if(newValue.toString().contentEquals("true"))
				{
					Activity a = getActivity();
					SharedPreferences appPref = PreferenceManager.getDefaultSharedPreferences(a);
					SharedPreferences.Editor editor = appPref.edit();

					// The stored values are written straight to the default SharedPreferences and
					// committed synchronously before the widgets below are updated. Checkbox
					// setChecked calls then persist through the widgets themselves.
					editor.putBoolean("wificam_tether_changed_pref", false);
					editor.putBoolean("wificam_tether_remember_details_pref", false);
					editor.putBoolean("wificam_fast_start_pref", false);
					editor.putBoolean("wificam_enable_audio_pref", false);
					editor.putBoolean("wificam_master_stream_audio_pref", false);
					editor.putString("wificam_tether_ssid_pref", "");
					editor.putString("wificam_tether_password_pref","");
					editor.putString("wificam_default_mac_pref","");
					editor.putString("wificam_default_name_pref","");
					editor.putString("wificam_version_pref","");
					// A null value passed to putString removes the key from SharedPreferences.
					editor.putString("wificam_mac_list",null);
					editor.putString("wificam_name_list",null);
					editor.putBoolean("wificam_tether_remember_details_pref",false);
					editor.putBoolean("wificam_is_matrix_pref", false);
					editor.commit();

					m_ManualTetherSetup.setChecked(false);
					m_FastStartMode.setChecked(false);
					m_EnableAudio.setChecked(true);
					m_EnableAudio.setEnabled(true);
					m_MakeAudioMaster.setEnabled(m_EnableAudio.isChecked());
					m_MakeAudioMaster.setChecked(false);
					m_IsMatrixCamera.setChecked(false);
					m_ShowAllCameras.setEnabled(m_IsMatrixCamera.isChecked());
					m_ShowAllCameras.setChecked(m_IsMatrixCamera.isChecked() ? false : true);

					// Reset also deletes the recording database through a new RecordingDatabase on
					// the application context.
					RecordingDatabase db = new RecordingDatabase(a.getApplicationContext());
					db.deleteDatabase();

					Toast.makeText(a,"Reset application settings for WiFi camera.",Toast.LENGTH_SHORT).show();
					m_ResetSettings.setChecked(false);
				}
			}
			else if(prefKey.equalsIgnoreCase("wificam_gps_broadcast_pref"))
			{
				// An unchecked old state means GPS broadcast is being turned on. The cast requires
				// the host activity to be WifiCamSettings. The box is set by hand, and the true
				// return lets the framework store the same value.
				if(!m_UseGPS.isChecked())
				{
					((WifiCamSettings)getActivity()).setGPS(); 
					m_UseGPS.setChecked(true);
				}
				else
					m_UseGPS.setChecked(false);

				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_wifi_direct_pref"))
			{
				// Turning Wi-Fi Direct on (old state false) clears skip-tether and disables the
				// range fields, and the next step clears manual tether. Turning it off re-applies
				// true to boxes that are already checked, which changes nothing. The three
				// connection modes therefore exclude each other when one is switched on.
				if(m_SkipTetherMode.isChecked())
				{
					m_SkipTetherMode.setChecked(m_WifiDirect.isChecked());
					m_CamIPStartRange.setEnabled(m_WifiDirect.isChecked());
					m_CamIPEndRange.setEnabled(m_WifiDirect.isChecked());
				}

				if(m_ManualTetherSetup.isChecked())
					m_ManualTetherSetup.setChecked(m_WifiDirect.isChecked());

				// The name field opens when Wi-Fi Direct is being turned on and closes when it is
				// being turned off.
				m_WifiDirectCamName.setEnabled(!m_WifiDirect.isChecked());

				Intent discoverServiceIntent = new Intent(getActivity(),ExternalCameraObserverService.class);

				// Turning Wi-Fi Direct on starts the observer service only if it is not already
				// running. Turning it off stops the service only if it is running.
				if(!m_WifiDirect.isChecked())
				{
					if(!Utils.isServiceRunning(getActivity(),ExternalCameraObserverService.class.getName()))
					{
						getActivity().startService(discoverServiceIntent);
					}
				}
				else
				{
					if(Utils.isServiceRunning(getActivity(), ExternalCameraObserverService.class.getName()))
					{
						getActivity().stopService(discoverServiceIntent);
					}
				}

				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_wifi_direct_camera_name_pref"))
			{
				String newVal = (String) newValue;
				boolean changed = false;
				
				// The old and new names are compared trimmed and ignoring case. For example, "Cam1
				// " to "cam1" counts as unchanged: the text is still saved, but the service is not
				// touched.
				if(!m_WifiDirectCamName.getText().trim().equalsIgnoreCase(newVal.trim()))
					changed = true;
				
				m_WifiDirectCamName.setText(newVal);
				m_WifiDirectCamName.setSummary(newVal);
				
				if(changed)
				{
					Intent discoverServiceIntent = new Intent(getActivity(),ExternalCameraObserverService.class);
					
					// A running service is stopped and started again. Otherwise it is simply
					// started, so a changed name always leaves the service running.
					if(Utils.isServiceRunning(getActivity(), ExternalCameraObserverService.class.getName()))
					{
						getActivity().stopService(discoverServiceIntent);
						getActivity().startService(discoverServiceIntent);
					}
					else
						getActivity().startService(discoverServiceIntent);
				}
				
				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_skip_tether_pref"))
			{
				// Turning skip-tether on (old state false) enables the range fields, unless matrix
				// is on. Turning it off disables them.
				m_CamIPStartRange.setEnabled(!m_SkipTetherMode.isChecked()&&!m_IsMatrixCamera.isChecked());
				m_CamIPEndRange.setEnabled(!m_SkipTetherMode.isChecked()&&!m_IsMatrixCamera.isChecked());

				// Turning skip-tether on clears manual tether. It also clears Wi-Fi Direct, locks
				// the name field and stops the observer service if that service is running.
				if(m_ManualTetherSetup.isChecked())
					m_ManualTetherSetup.setChecked(m_SkipTetherMode.isChecked());
				
				if(m_WifiDirect.isChecked())
				{
					m_WifiDirect.setChecked(m_SkipTetherMode.isChecked());
					m_WifiDirectCamName.setEnabled(m_SkipTetherMode.isChecked());
					
					Intent discoverServiceIntent = new Intent(getActivity(),ExternalCameraObserverService.class);
					
					if(Utils.isServiceRunning(getActivity(), ExternalCameraObserverService.class.getName()))
					{
						getActivity().stopService(discoverServiceIntent);
					}
				}

				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_manual_tether_setup_pref"))
			{
				if(m_SkipTetherMode.isChecked())
				{
					// Same exclusivity as above: turning manual tether on clears skip-tether with
					// its range fields, and clears Wi-Fi Direct with its name field and service.
					m_SkipTetherMode.setChecked(m_ManualTetherSetup.isChecked());
					m_CamIPStartRange.setEnabled(m_ManualTetherSetup.isChecked());
					m_CamIPEndRange.setEnabled(m_ManualTetherSetup.isChecked());
				}

				if(m_WifiDirect.isChecked())
				{
					m_WifiDirect.setChecked(m_ManualTetherSetup.isChecked());
					m_WifiDirectCamName.setEnabled(m_ManualTetherSetup.isChecked());
					
					Intent discoverServiceIntent = new Intent(getActivity(),ExternalCameraObserverService.class);
					
					if(Utils.isServiceRunning(getActivity(), ExternalCameraObserverService.class.getName()))
					{
						getActivity().stopService(discoverServiceIntent);
					}
				}

				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_enable_audio_pref"))
			{
				// The box is flipped by hand to its new state first, so the next line's isChecked
				// already sees the new value.
				if(!m_EnableAudio.isChecked())
					m_EnableAudio.setChecked(true);
				else
					m_EnableAudio.setChecked(false);

				m_MakeAudioMaster.setEnabled(m_EnableAudio.isChecked());

				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_is_matrix_pref"))
			{
				PreferenceCategory streamingAutoRecord = (PreferenceCategory) findPreference("streaming_pref");

				// Turning matrix on forces audio off and audio-master on, and locks both. Turning
				// it off re-enables audio and checks audio-master. Both cases swap the visible
				// auto-record box.
				if(!m_IsMatrixCamera.isChecked())
				{
					m_IsMatrixCamera.setChecked(true);
					m_EnableAudio.setChecked(false);
					m_MakeAudioMaster.setChecked(true);
					m_EnableAudio.setEnabled(false);
					m_MakeAudioMaster.setEnabled(false);
					
					streamingAutoRecord.removePreference(m_CamOnCallAutoRecord);
					streamingAutoRecord.addPreference(m_CamMatrixAutoRecord);
				}
				else
				{
					m_IsMatrixCamera.setChecked(false);
					m_EnableAudio.setEnabled(true);
					m_MakeAudioMaster.setChecked(true);
					
					streamingAutoRecord.removePreference(m_CamMatrixAutoRecord);
					streamingAutoRecord.addPreference(m_CamOnCallAutoRecord);
				}

				// By now m_IsMatrixCamera holds the new state because of the manual setChecked
				// above. The range fields follow the same skip-on and matrix-off rule used in
				// onCreate.
				if(m_SkipTetherMode.isChecked())
				{
					m_CamIPStartRange.setEnabled(!m_IsMatrixCamera.isChecked());
					m_CamIPEndRange.setEnabled(!m_IsMatrixCamera.isChecked());
				}

				// When matrix is being turned off while Wi-Fi Direct is on, Wi-Fi Direct is
				// cleared and a running observer service is stopped.
				if(m_WifiDirect.isChecked())
				{
					m_WifiDirect.setChecked(m_IsMatrixCamera.isChecked());
					
					Intent discoverServiceIntent = new Intent(getActivity(),ExternalCameraObserverService.class);
					
					if(Utils.isServiceRunning(getActivity(), ExternalCameraObserverService.class.getName()))
					{
						getActivity().stopService(discoverServiceIntent);
					}
				}

				// Wi-Fi Direct is offered only for matrix cameras, and show-all is forced on and
				// locked for non-matrix cameras.
				m_WifiDirect.setEnabled(m_IsMatrixCamera.isChecked());
				m_WifiDirectCamName.setEnabled(m_WifiDirect.isChecked());
				m_ShowAllCameras.setEnabled(m_IsMatrixCamera.isChecked());
				m_ShowAllCameras.setChecked(m_IsMatrixCamera.isChecked() ? false : true);

				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_master_stream_audio_pref"))
			{
				// The box is flipped by hand to the new state, and the true return makes the
				// framework store the same value.
				if(!m_MakeAudioMaster.isChecked())
					m_MakeAudioMaster.setChecked(true);
				else
					m_MakeAudioMaster.setChecked(false);

				handled = true;
			}
			else if(prefKey.equalsIgnoreCase("wificam_skip_tether_end_range_ref"))
			{
				String newVal = (String) newValue;
				// When the address does not match, a toast is shown and false is returned, so the
				// field keeps its previous value.
				handled = pattern.matcher(newVal).find(); // a refused address is not stored
				
				if(handled)
				{
					m_CamIPEndRange.setText(newVal);
					m_CamIPEndRange.setSummary(newVal);
				}
				else
					Toast.makeText(getActivity(), "IP address is in wrong format.", Toast.LENGTH_SHORT).show();
			}
			else if(prefKey.equalsIgnoreCase("wificam_skip_tether_start_range_ref"))
			{
				String newVal = (String) newValue;
				handled = pattern.matcher(newVal).find(); // a refused address is not stored

				if(handled)
				{
					m_CamIPStartRange.setText(newVal);
					m_CamIPStartRange.setSummary(newVal);

				}
				else
					Toast.makeText(getActivity(), "IP address is in wrong format.", Toast.LENGTH_SHORT).show();
			}
			else
				handled = true;

			// Keys with no branch of their own, such as the default camera, fall through to true
			// and are stored as given.
			return handled;
		}
	}
}
