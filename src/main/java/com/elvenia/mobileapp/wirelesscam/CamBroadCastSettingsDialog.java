/*
 * Lets the user pick a live-streaming bitrate for each of five connection types (Wi-Fi, 4G, 3G,
 * EDGE, GPRS) and saves the choices. onCreateDialog reads the stored bitrates from
 * PreferencesManager, preselects each spinner from them and seeds a matching field; each spinner's
 * listener then overwrites its field with the parsed entry. Save writes all five fields back and
 * shows a toast. It then asks Connectivity for the bitrate that applies to the current connection
 * and, for camera model 4 only, passes a nonzero result to the host activity as the Matrix
 * LiveFragment. Cancel only dismisses.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.Connectivity;
import com.elvenia.mobileapp.application.ConnectivityData;
import com.elvenia.mobileapp.application.preferences.BroadcastingSettings;
import com.elvenia.mobileapp.application.preferences.PreferencesManager;
import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment;

public class CamBroadCastSettingsDialog extends DialogFragment {

	
	/**
	 * Holds the current choice for each spinner, seeded from preferences and updated by the
	 * listeners; Save writes these fields, not the spinners' own state.
	 */
	int selectedWifiLiveBitrate = 0;
	int selected3GLiveBitrate = 0;
	int selected4GLiveBitrate = 0;
	int selectedEdgeLiveBitrate = 0;
	int selectedGPRSLiveBitrate =0;
	int selectedLiveFramerate = 0;
	int selectedRecRes = 0;
	int selectedRecQuality = 0;
	int selectedRecChunkTime = 0;

	private static final String TAG = "BroadCastSettingsDialog";
	/**
	 * Static, so it is shared across instances and overwritten by each newInstanceWithDetails
	 * call; Save prefers the value stored under ARG_CAM_MODEL when it is present.
	 */
	static int CamModel;

	private static final String ARG_CAM_MODEL = "camModel";

	/**
	 * Stores camModel both in the static and in the arguments, so Save can still recover it after
	 * the fragment is recreated.
	 */
	public static CamBroadCastSettingsDialog newInstanceWithDetails(int camModel) {
		CamBroadCastSettingsDialog frag = new CamBroadCastSettingsDialog();
		CamModel = camModel;
		Bundle args = new Bundle();
		args.putInt(ARG_CAM_MODEL, camModel);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View entryView = factory.inflate(R.layout.wifi_broadcast_settings, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("BroadCast settings");

		// Custom settings Object
		BroadcastingSettings camSettings = new BroadcastingSettings();

		// get saved settings
		PreferencesManager prefman = new PreferencesManager(getActivity());
		// A getter result of Integer.MIN_VALUE counts as no stored value and becomes 0. Each
		// getter is called twice, once for the test and once for the read.
		camSettings.WifiCamLiveBitrate = prefman.mBroadCastingPreferences.GetWifiCamLiveBitrate() == Integer.MIN_VALUE ? 0 : prefman.mBroadCastingPreferences
				.GetWifiCamLiveBitrate();
		camSettings._4GCamLiveBitrate = prefman.mBroadCastingPreferences.Get4GCamLiveBitrate() == Integer.MIN_VALUE ? 0 : prefman.mBroadCastingPreferences.Get4GCamLiveBitrate();
		camSettings._3GCamLiveBitrate = prefman.mBroadCastingPreferences.Get3GCamLiveBitrate() == Integer.MIN_VALUE ? 0 : prefman.mBroadCastingPreferences.Get3GCamLiveBitrate();
		camSettings.EdgeCamLiveBitrate = prefman.mBroadCastingPreferences.GetEdgeCamLiveBitrate() == Integer.MIN_VALUE ? 0 : prefman.mBroadCastingPreferences.GetEdgeCamLiveBitrate();
		camSettings.GPRSCamLiveBitrate = prefman.mBroadCastingPreferences.GetGPRSCamLiveBitrate() == Integer.MIN_VALUE ? 0 : prefman.mBroadCastingPreferences.GetGPRSCamLiveBitrate();
		
		
	
		// WIFI CAM LIVE BITRATE SPINNER
		Spinner WifiliveBitrateSpinner = (Spinner) entryView.findViewById(R.id.WifiLiveBitrateSpinner);
		// The adapter shows R.array.WifiCamLiveBitrateEntries, and the same array is read again
		// just below for the lookup, so the index found lines up with a spinner position.
		ArrayAdapter<CharSequence> liveBitrateAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.WifiCamLiveBitrateEntries,
				android.R.layout.simple_spinner_item);
		liveBitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		WifiliveBitrateSpinner.setAdapter(liveBitrateAdapter);
		String[] WifiCamLiveBitrateArray = getResources().getStringArray(R.array.WifiCamLiveBitrateEntries);
		// The saved integer is turned into its decimal string and looked up with
		// StringUtils.indexOfString in the entries. For example, a stored 512 is searched for as
		// the text 512, so entries need to be written the same way to match.
		WifiliveBitrateSpinner.setSelection(StringUtils.indexOfString(Integer.toString(camSettings.WifiCamLiveBitrate), WifiCamLiveBitrateArray));
		Log.d(TAG, "camSettings.WIFI_CAM_LIVE_BITRATE " + camSettings.WifiCamLiveBitrate);
		// Seeded before the listener is attached, so Save writes the stored value back unchanged
		// if no selection callback ever runs.
		selectedWifiLiveBitrate = camSettings.WifiCamLiveBitrate;
		WifiliveBitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

				String text = ((Spinner) entryView.findViewById(R.id.WifiLiveBitrateSpinner)).getSelectedItem().toString();
				// Reads the text of the selected item rather than using pos. parseInt throws
				// NumberFormatException if an entry is not a plain decimal integer.
				selectedWifiLiveBitrate = Integer.parseInt(text);

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}
		});

	// 4G CAM LIVE BITRATE SPINNER
	Spinner _4GliveBitrateSpinner = (Spinner) entryView.findViewById(R.id._4GLiveBitrateSpinner);
	// 4G follows the same steps as the Wi-Fi block, with its own entries array and
	// selected4GLiveBitrate field.
	ArrayAdapter<CharSequence> _4GliveBitrateAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array._4GCamLiveBitrateEntries,
			android.R.layout.simple_spinner_item);
	_4GliveBitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	_4GliveBitrateSpinner.setAdapter(_4GliveBitrateAdapter);
	String[] _4GCamLiveBitrateArray = getResources().getStringArray(R.array._4GCamLiveBitrateEntries);
	_4GliveBitrateSpinner.setSelection(StringUtils.indexOfString(Integer.toString(camSettings._4GCamLiveBitrate), _4GCamLiveBitrateArray));
	Log.d(TAG, "camSettings._4G_CAM_LIVE_BITRATE " + camSettings._4GCamLiveBitrate);
	selected4GLiveBitrate = camSettings._4GCamLiveBitrate;
	_4GliveBitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			String text = ((Spinner) entryView.findViewById(R.id._4GLiveBitrateSpinner)).getSelectedItem().toString();
			selected4GLiveBitrate = Integer.parseInt(text);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	});

	// 3G CAM LIVE BITRATE SPINNER
	Spinner _3GliveBitrateSpinner = (Spinner) entryView.findViewById(R.id._3GLiveBitrateSpinner);
	// 3G follows the same lookup, seeding and parsing, with its own array and field.
	ArrayAdapter<CharSequence> _3GliveBitrateAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array._3GCamLiveBitrateEntries, android.R.layout.simple_spinner_item);
	_3GliveBitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	_3GliveBitrateSpinner.setAdapter(_3GliveBitrateAdapter);
	String[] _3GCamLiveBitrateArray = getResources().getStringArray(R.array._3GCamLiveBitrateEntries);
	_3GliveBitrateSpinner.setSelection(StringUtils.indexOfString(Integer.toString(camSettings._3GCamLiveBitrate), _3GCamLiveBitrateArray));
	Log.d(TAG, "camSettings._3G_CAM_LIVE_BITRATE " + camSettings._3GCamLiveBitrate);
	selected3GLiveBitrate = camSettings._3GCamLiveBitrate;
	_3GliveBitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			String text = ((Spinner) entryView.findViewById(R.id._3GLiveBitrateSpinner)).getSelectedItem().toString();
			selected3GLiveBitrate = Integer.parseInt(text);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	});
	// EDGE CAM LIVE BITRATE SPINNER
	Spinner EdgeliveBitrateSpinner = (Spinner) entryView.findViewById(R.id.EdgeLiveBitrateSpinner);
	// EDGE follows the same pattern, with its own array and selectedEdgeLiveBitrate.
	ArrayAdapter<CharSequence> EdgeliveBitrateAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.EdgeCamLiveBitrateEntries,
			android.R.layout.simple_spinner_item);
	EdgeliveBitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	EdgeliveBitrateSpinner.setAdapter(EdgeliveBitrateAdapter);
	String[] EdgeCamLiveBitrateArray = getResources().getStringArray(R.array.EdgeCamLiveBitrateEntries);
	EdgeliveBitrateSpinner.setSelection(StringUtils.indexOfString(Integer.toString(camSettings.EdgeCamLiveBitrate), EdgeCamLiveBitrateArray));
	Log.d(TAG, "camSettings.EDGE_CAM_LIVE_BITRATE " + camSettings.EdgeCamLiveBitrate);
	selectedEdgeLiveBitrate = camSettings.EdgeCamLiveBitrate;
	EdgeliveBitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			String text = ((Spinner) entryView.findViewById(R.id.EdgeLiveBitrateSpinner)).getSelectedItem().toString();
			selectedEdgeLiveBitrate = Integer.parseInt(text);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	});
	// GPRS CAM LIVE BITRATE SPINNER
	Spinner GPRSliveBitrateSpinner = (Spinner) entryView.findViewById(R.id.GPRSLiveBitrateSpinner);
	// GPRS follows the same pattern, with its own array and selectedGPRSLiveBitrate.
	ArrayAdapter<CharSequence> GPRSliveBitrateAdapter = ArrayAdapter.createFromResource(this.getActivity(), R.array.GPRSCamLiveBitrateEntries,
			android.R.layout.simple_spinner_item);
	GPRSliveBitrateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	GPRSliveBitrateSpinner.setAdapter(GPRSliveBitrateAdapter);
	String[] GPRSCamLiveBitrateArray = getResources().getStringArray(R.array.GPRSCamLiveBitrateEntries);
	GPRSliveBitrateSpinner.setSelection(StringUtils.indexOfString(Integer.toString(camSettings.GPRSCamLiveBitrate), GPRSCamLiveBitrateArray));
	Log.d(TAG, "camSettings.GPRS_CAM_LIVE_BITRATE " + camSettings.GPRSCamLiveBitrate);
	selectedGPRSLiveBitrate = camSettings.GPRSCamLiveBitrate;
	GPRSliveBitrateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

			String text = ((Spinner) entryView.findViewById(R.id.GPRSLiveBitrateSpinner)).getSelectedItem().toString();
			selectedGPRSLiveBitrate = Integer.parseInt(text);

		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {

		}
	});

	    	builder.setView(entryView);
	    	
	    	// Save stores all five values each time, even when only one spinner changed.
	    	builder.setPositiveButton("Save", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int whichButton) {

					// A new PreferencesManager is built at click time, because the one from
					// onCreateDialog is a local variable there.
					PreferencesManager prefman = new PreferencesManager(getActivity());
					prefman.mBroadCastingPreferences.SetWifiCamLiveBitrate(selectedWifiLiveBitrate);
					prefman.mBroadCastingPreferences.Set4GCamLiveBitrate(selected4GLiveBitrate);
					prefman.mBroadCastingPreferences.Set3GCamLiveBitrate(selected3GLiveBitrate);
					prefman.mBroadCastingPreferences.SetEdgeCamLiveBitrate(selectedEdgeLiveBitrate);
					prefman.mBroadCastingPreferences.SetGPRSCamLiveBitrate(selectedGPRSLiveBitrate);
					Toast.makeText(getActivity(), "Broadcast Settings have been saved successfully.", Toast.LENGTH_SHORT).show();
					 // Connectivity returns the bitrate for the current connection together with
					 // its Connection kind, which is logged.
					 ConnectivityData mConnectivityData = Connectivity.GetApplicableBitRate(getActivity());
					 Log.d(TAG, mConnectivityData.Connection.toString()+" MODE");
					 // The model comes from the arguments when present, otherwise from the static.
					 // Only model 4 is handled, and an ApplicableBitRate of 0 is not forwarded, so
					 // other models and a zero result just save and dismiss.
					 switch (getArguments() != null ? getArguments().getInt(ARG_CAM_MODEL, CamModel) : CamModel) {
						case 4:
							if(mConnectivityData.ApplicableBitRate!=0){
										
								// The host activity is cast to the Matrix package's LiveFragment;
								// if the host is of another type, this cast throws.
								LiveFragment matrixLiveFragment = ((LiveFragment)getActivity());
								matrixLiveFragment.doPositiveClick_CamBroadCastSettingsDialog(mConnectivityData.ApplicableBitRate);
								
							}
							break;
						default:
							break;
						}
					dialog.dismiss();
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			
		
		// Returned as a plain AlertDialog, so Save and Cancel both close it once their handlers
		// have run.
		return builder.create();

	}

}
