/*
 * Builds the camera video settings dialog. Four spinners, for live frame rate, recording
 * resolution, recording quality and recording chunk time, are filled from string arrays and
 * preselected from the host activity's CameraSettings. Each spinner's listener copies the chosen
 * position into an instance field. Apply passes those fields, together with a bitrate field, to
 * the doPositiveClick_CamVideoSettingsDialog method of the LiveFragment class that matches the
 * model number. As in the system dialog, the model sits in a static field that is reloaded from
 * the fragment arguments when the dialog is built.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.wirelesscam.Lite.LiveFragment;

public class CamVideoSettingsDialog extends DialogFragment {

	/**
	 * This static is shared by all instances of this class and is separate from the one in
	 * CamSysSettingsDialog. It uses the same numbering: 0, 1, 2 and 4 each select a host class.
	 */
	static int CamModel;
	/**
	 * The selected fields hold spinner positions, not physical values, and they are what Apply
	 * sends. They start at 0, so without camSettings position 0 is sent unless the user picks
	 * another item.
	 */
	int selectedLiveBitrate = 0;
	int selectedLiveFramerate = 0;
	int selectedRecRes = 0;
    int selectedRecQuality = 0;
    int selectedRecChunkTime = 0;
	
	private final static String TAG = "CamVideoSettingsDialog";
	
	/**
	 * Stores the model both in the static field and in the arguments, so a dialog rebuilt from its
	 * arguments gets its own model back.
	 */
	static public CamVideoSettingsDialog newInstanceWithDetails(int camModel) {
		CamVideoSettingsDialog frag = new CamVideoSettingsDialog();
        CamModel = camModel;
        Bundle args = new Bundle();
        args.putInt("camModel", camModel);
        frag.setArguments(args);
        return frag;
      }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The arguments take precedence over the static. Without arguments the last value set by
        // newInstanceWithDetails is used.
        if (getArguments() != null)
        	CamModel = getArguments().getInt("camModel", CamModel);
        View entryView = LayoutInflater.from(getActivity()).inflate(R.layout.wifi_video_settings,
        		null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Camera video settings");
        
        // For model numbers other than 0, 1, 2 or 4 this stays null, and every spinner keeps its
        // first item.
        CameraSettings camSettings = null;
		switch (CamModel) {
        case 0: // Lite
        	camSettings = ((LiveFragment) getActivity()).getCamSettings();
        	break;
        case 1: // Pro
        	camSettings = ((com.elvenia.mobileapp.wirelesscam.Pro.LiveFragment) getActivity()).getCamSettings();
        	break;
        case 2: // Firecam
        	camSettings = ((com.elvenia.mobileapp.wirelesscam.Firecam.LiveFragment) getActivity()).getCamSettings();
        	break;
        case 4: // Matrix
        	camSettings = ((com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment) getActivity()).getCamSettings();
        	break;
        }
        
        final Spinner liveFramerateSpinner = (Spinner) entryView.findViewById(R.id.WifiLiveFramerateSpinner);
        ArrayAdapter<CharSequence> adapter1 = ArrayAdapter.createFromResource(
                getActivity(), R.array.WifiCamLiveFramerateEntries, android.R.layout.simple_spinner_item);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        liveFramerateSpinner.setAdapter(adapter1);
        // The field is seeded with the same value as the spinner, so Apply sends the current
        // setting even if no selection callback has run. LiveFps is used as a position in
        // WifiCamLiveFramerateEntries, so the two must share an order.
        if (camSettings != null) {
        	liveFramerateSpinner.setSelection(camSettings.LiveFps);
        	selectedLiveFramerate = camSettings.LiveFps;
        } 
        liveFramerateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                    long arg3) {
            	// Overwrites the seeded value with the position now shown, so only the latest pick
            	// is kept.
            	selectedLiveFramerate = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        
        final Spinner recResSpinner = (Spinner) entryView.findViewById(R.id.WifiRecResSpinner);
        ArrayAdapter<CharSequence> adapter4 = ArrayAdapter.createFromResource(
                getActivity(), R.array.WifiCamResolution, android.R.layout.simple_spinner_item);
        adapter4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recResSpinner.setAdapter(adapter4);
        // RecSize is used as a position in WifiCamResolution in the same way, so the two must stay
        // in the same order.
        if (camSettings != null) {
        	recResSpinner.setSelection(camSettings.RecSize);
        	selectedRecRes = camSettings.RecSize;
        }
        recResSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
        			long arg3) {
        		selectedRecRes = pos;
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) {
        	}
        });
        
        final Spinner recQualitySpinner = (Spinner) entryView.findViewById(R.id.WifiRecQualitySpinner);
        ArrayAdapter<CharSequence> adapter5 = ArrayAdapter.createFromResource(
                getActivity(), R.array.WifiCamRecordingQuality, android.R.layout.simple_spinner_item);
        adapter5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recQualitySpinner.setAdapter(adapter5);
        // RecQuality is used as a position in WifiCamRecordingQuality.
        if (camSettings != null) {
        	recQualitySpinner.setSelection(camSettings.RecQuality);
        	selectedRecQuality = camSettings.RecQuality;
        }
        recQualitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
                    long arg3) {
            	selectedRecQuality = pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        
        final Spinner recChunkTimeSpinner = (Spinner) entryView.findViewById(R.id.WifiRecChunkTimeSpinner);
        ArrayAdapter<CharSequence> adapter7 = ArrayAdapter.createFromResource(
                getActivity(), R.array.WifiCamRecChunkTimeEntries, android.R.layout.simple_spinner_item);
        adapter7.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        recChunkTimeSpinner.setAdapter(adapter7);
        // RecChunkTime is used as a position in WifiCamRecChunkTimeEntries.
        if (camSettings != null) {
        	recChunkTimeSpinner.setSelection(camSettings.RecChunkTime);
        	selectedRecChunkTime = camSettings.RecChunkTime;
        }
        recChunkTimeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        	@Override
        	public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
        			long arg3) {
        		selectedRecChunkTime = pos;
        	}

        	@Override
        	public void onNothingSelected(AdapterView<?> arg0) {
        	}
        });

        // build the actual dialog window
        builder.setView(entryView);
        
        builder.setPositiveButton("Apply on camera", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	// Every listed model receives the same arguments, ending in false. For an unlisted
	        	// model nothing is sent, but the dialog is still dismissed.
	        	switch (CamModel) {
	            case 0: // Lite
	            	 ((LiveFragment)getActivity()).doPositiveClick_CamVideoSettingsDialog(
	            			 selectedLiveBitrate, 
	            			 selectedLiveFramerate, 
	            			 selectedRecRes, 
	            			 selectedRecQuality,
	            			 selectedRecChunkTime, false);
	            	break;
	            case 1: // Pro
	            	 ((com.elvenia.mobileapp.wirelesscam.Pro.LiveFragment)getActivity()).doPositiveClick_CamVideoSettingsDialog(
	            			 selectedLiveBitrate, 
	            			 selectedLiveFramerate, 
	            			 selectedRecRes, 
	            			 selectedRecQuality,
	            			 selectedRecChunkTime, false);
	            	break;
	            case 2: // Firecam
	            	 ((com.elvenia.mobileapp.wirelesscam.Firecam.LiveFragment)getActivity()).doPositiveClick_CamVideoSettingsDialog(
	            			 selectedLiveBitrate, 
	            			 selectedLiveFramerate, 
	            			 selectedRecRes, 
	            			 selectedRecQuality,
	            			 selectedRecChunkTime, false);
	            	break;
	            case 4: // Matrix
	            	 ((com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment)getActivity()).doPositiveClick_CamVideoSettingsDialog(
	            			 selectedLiveBitrate, 
	            			 selectedLiveFramerate, 
	            			 selectedRecRes, 
	            			 selectedRecQuality,
	            			 selectedRecChunkTime, false);
	            	break;
	            } 
	        	dialog.dismiss();
	        }
	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	dialog.dismiss();
	        }
	    });
        
        return builder.create();
    }
	
}
