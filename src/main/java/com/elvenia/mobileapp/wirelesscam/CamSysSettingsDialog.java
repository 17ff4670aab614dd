/*
 * Builds the camera system settings dialog. It reads the current CameraSettings from the host
 * activity, which is cast to the LiveFragment class matching the model number, and uses them to
 * fill the power spinner and the reset and pre-record boxes. For models 2 and 4 only power and
 * reset are sent back, through the host's two-argument callback. For the other models the dialog
 * also fills LED, beep, vibration and IR controls and range-checks the IR number fields when they
 * lose focus. Its Apply button reruns those checks before parsing the text and calling the host's
 * long callback. The model number lives in a static field that is reread from the fragment
 * arguments whenever the dialog is built.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.wirelesscam.Lite.LiveFragment;

/**
 * The host activity is cast to a concrete LiveFragment class for models 0, 1, 2 and 4. Showing
 * this dialog for one of those models from any other activity throws a ClassCastException while
 * the dialog is built.
 */
public class CamSysSettingsDialog extends DialogFragment {

	/**
	 * Static; set by newInstanceWithDetails and reloaded from the fragment's arguments in
	 * onCreateDialog. 0 = Lite, 1 = Pro, 2 = Firecam, 4 = Matrix.
	 */
	static int CamModel;
    /**
     * This is a field rather than a local because the Apply listeners read its selected position
     * after the dialog is shown. It is only assigned in onCreateDialog, so it is null before that.
     */
    Spinner powerSpinner;
    
    /**
     * The model goes into the static field and the fragment's arguments, so a restored fragment
     * can read it back.
     */
    static public CamSysSettingsDialog newInstanceWithDetails(int camModel) {
    	CamSysSettingsDialog frag = new CamSysSettingsDialog();
        // Writing the static here means the most recently created dialog's model is the one held
        // until onCreateDialog reads the arguments back.
        CamModel = camModel;
        Bundle args = new Bundle();
        args.putInt("camModel", camModel);
        frag.setArguments(args);
        return frag;
      }

    /**
     * Reads the field as a decimal int. Empty text, a lone sign, spaces, non-digits or a value
     * outside int range all return fallback instead of throwing. Example: "42" gives 42, and "" or
     * "4a" gives fallback.
     */
    private static int parseField(EditText field, int fallback) {
        try {
            return Integer.parseInt(field.getText().toString());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The arguments take precedence over the static, so a fragment recreated by the system
        // after the static changed still uses its own model. Without arguments the current static
        // value is kept.
        if (getArguments() != null)
        	CamModel = getArguments().getInt("camModel", CamModel);
        final View entryView = LayoutInflater.from(getActivity()).inflate(R.layout.wifi_sys_settings,
        		null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("Camera system settings");
        
        
        
        // This stays null for any model number other than 0, 1, 2 or 4. Every later fill step
        // checks for null, so the widgets then keep their layout defaults.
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
        
        
        
        powerSpinner = (Spinner) entryView.findViewById(R.id.WifiPowerSpinner);
        ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(
                getActivity(), R.array.WifiCamPowerModeEntries, android.R.layout.simple_spinner_item);
        adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        powerSpinner.setAdapter(adapter2);
        
        // PowerMode is used directly as a position in WifiCamPowerModeEntries, so its values must
        // follow that array's order.
        if (camSettings != null)
        	powerSpinner.setSelection(camSettings.PowerMode);
        
        final CheckBox sysReset = (CheckBox) entryView.findViewById(R.id.WifiCamSysReset);
        // Only the value 1 checks the box; 0 or any other value leaves it unchecked. Every on/off
        // setting below uses the same rule.
        if (camSettings != null)
        	sysReset.setChecked(camSettings.SysReset == 1 ? true : false);
        final CheckBox prerecord = (CheckBox) entryView.findViewById(R.id.WifiPreRecord);
        if (camSettings != null)
        	prerecord.setChecked(camSettings.PreRecord == 1 ? true : false);
        
        // Firecam and Matrix have no pre-record, LED or IR settings
        if (CamModel == 2 || CamModel == 4) {
        	// INVISIBLE hides these views but keeps their space in the layout, unlike GONE.
        	prerecord.setVisibility(View.INVISIBLE);
        	// LED Settings
    		TextView tv_ledSettings = (TextView) entryView.findViewById(R.id.WifiCamLedSettings);
    		tv_ledSettings.setVisibility(View.INVISIBLE);
    		LinearLayout layout_ledSettings = (LinearLayout) entryView.findViewById(R.id.WifiCamLedSettingsLayout);
    		layout_ledSettings.setVisibility(View.INVISIBLE);
    		
    		// IR Settings
    		TextView tv_irSettings = (TextView) entryView.findViewById(R.id.WifiCamIRSettings);
    		tv_irSettings.setVisibility(View.INVISIBLE);
    		LinearLayout layout_irSettings = (LinearLayout) entryView.findViewById(R.id.WifiCamIRSettingsLayout);
    		layout_irSettings.setVisibility(View.INVISIBLE);
    		
            // build the actual dialog window
            builder.setView(entryView);
            
            // Model 4 goes to the Matrix host, and any other model reaching this branch (model 2)
            // goes to the Firecam host. Only the power position and the reset flag are sent, so
            // the loaded pre-record value is not passed on.
            builder.setPositiveButton("Apply on camera", new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	if (CamModel == 4) // Matrix
    	        		((com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment)getActivity()).doPositiveClick_CamSysSettingsDialog(powerSpinner.getSelectedItemPosition(), 
    	        				sysReset.isChecked());
    	        	else // Firecam
    	        		((com.elvenia.mobileapp.wirelesscam.Firecam.LiveFragment)getActivity()).doPositiveClick_CamSysSettingsDialog(powerSpinner.getSelectedItemPosition(), 
    	        				sysReset.isChecked());
    	        	dialog.dismiss();
    	        }
    	    }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	dialog.dismiss();
    	        }
    	    });
        } else {
        	// LED
        	final Switch ledPower = (Switch) entryView.findViewById(R.id.WifiLEDPower);
            final Switch ledLowPower = (Switch) entryView.findViewById(R.id.WifiLEDLowPower);
            final Switch ledRecording = (Switch) entryView.findViewById(R.id.WifiLEDRecording);
            final Switch ledSnapshot = (Switch) entryView.findViewById(R.id.WifiLEDSnapshot);
            final Switch ledFlash = (Switch) entryView.findViewById(R.id.WifiLEDFlash);
            final Switch ledWifi = (Switch) entryView.findViewById(R.id.WifiLEDWifi);
            
            // Beep / Vibration
            final Switch sound = (Switch) entryView.findViewById(R.id.WifiBeep);
            final Switch vibration = (Switch) entryView.findViewById(R.id.WifiVibration);
            
            // IR
            final Switch irAuto = (Switch) entryView.findViewById(R.id.WifiAutoIR);
            final EditText irLightOnEditText = (EditText) entryView.findViewById(R.id.WifiIRThresholdLightOn);
            final EditText irLightOffEditText = (EditText) entryView.findViewById(R.id.WifiIRThresholdLightOff);
            final EditText irDelayEditText = (EditText) entryView.findViewById(R.id.WifiIRDelay);
            final EditText irSamplingTimesEditText = (EditText) entryView.findViewById(R.id.WifiIRSamplingTimes);
            final EditText irCalModeEditText = (EditText) entryView.findViewById(R.id.WifiCalculateMode);
        	
            // Each switch and number field is loaded only when settings are available. Otherwise
            // the IR fields keep their layout text until the focus listeners below correct them.
            if (camSettings != null) {
            	ledPower.setChecked(camSettings.LedPower == 1 ? true : false);
            	ledLowPower.setChecked(camSettings.LedLowPower == 1 ? true : false);
            	ledRecording.setChecked(camSettings.LedRecording == 1 ? true : false);
            	ledSnapshot.setChecked(camSettings.LedSnapshot == 1 ? true : false);
            	ledFlash.setChecked(camSettings.LedFlash == 1 ? true : false);
            	ledWifi.setChecked(camSettings.LedWiFi == 1 ? true : false);
            	sound.setChecked(camSettings.Beep == 1 ? true : false);
            	vibration.setChecked(camSettings.Vibration == 1 ? true : false);
            	irAuto.setChecked(camSettings.IrMode == 1 ? true : false);
            	irLightOnEditText.setText(String.valueOf(camSettings.IrLightOnThreshold));
            	irLightOffEditText.setText(String.valueOf(camSettings.IrLightOffThreshold));
            	irDelayEditText.setText(String.valueOf(camSettings.IrDelay));
            	irSamplingTimesEditText.setText(String.valueOf(camSettings.IrSamplingTimes));

            	// The calculate mode is only displayed: 0 shows Max-Min, 1 Average, 2 Customed,
            	// and any other value Unknown. The Apply handler never reads this field back.
            	switch (camSettings.IrCalculateMode) {
            	case 0:
            		irCalModeEditText.setText("Max-Min");
            		break;
            	case 1:
            		irCalModeEditText.setText("Average");
            		break;
            	case 2:
            		irCalModeEditText.setText("Customed");
            		break;
            	default:
            		irCalModeEditText.setText("Unknown");
            		break;
            	}
            	
            }
            
            // On focus loss, clamp light-on to 10..1000, then keep light-on below light-off.
            // Example: on 500, off 400 gives off 501. If on is 1000, on becomes off - 1 instead
            // (off 800 gives on 799). Empty or non-numeric text is read as 0.
            irLightOnEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			@Override
    			public void onFocusChange(View arg0, boolean inFocus) {
    				if (!inFocus)
    				{
    					// Empty or non-numeric text becomes 0 here and is then raised to 10, and
    					// the text is rewritten to match.
    					int lightOnThres = parseField(irLightOnEditText, 0);
    					if (lightOnThres < 10) {
    						lightOnThres = 10;
    						irLightOnEditText.setText("10");
    					}
    					if (lightOnThres > 1000) {
    						lightOnThres = 1000;
    						irLightOnEditText.setText("1000");
    					}
    					
    					// The other field is read without clamping, and empty text counts as 0.
    					// Example: on 10 with an empty off field gives off 11.
    					int lightOffThres = parseField(irLightOffEditText, 0);
    					if (lightOnThres >= lightOffThres) {
    						if (lightOnThres < 1000)
    							irLightOffEditText.setText(String.valueOf(lightOnThres + 1));
    						else
    							irLightOnEditText.setText(String.valueOf(lightOffThres - 1));
    					}
    				}
    			}
    		});
            
            irLightOffEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			@Override
    			public void onFocusChange(View arg0, boolean inFocus) {
    				if (!inFocus)
    				{
    					// This applies the same rule as the light-on listener, after first
    					// clamping light-off to 10..1000. Example: off 50 with on 300 gives off
    					// 301. With on 1000, on becomes 49 instead. Off 2000 with on 300 first
    					// becomes 1000 and then stays.
    					int lightOffThres = parseField(irLightOffEditText, 0);
    					if (lightOffThres < 10) {
    						lightOffThres = 10;
    						irLightOffEditText.setText("10");
    					}
    					if (lightOffThres > 1000) {
    						lightOffThres = 1000;
    						irLightOffEditText.setText("1000");
    					}
    					
    					int lightOnThres = parseField(irLightOnEditText, 0);
    					if (lightOnThres >= lightOffThres) {
    						if (lightOnThres < 1000)
    							irLightOffEditText.setText(String.valueOf(lightOnThres + 1));
    						else
    							irLightOnEditText.setText(String.valueOf(lightOffThres - 1));
    					}
    				}
    			}
    		});
            
            irDelayEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			@Override
    			public void onFocusChange(View arg0, boolean inFocus) {
    				if (!inFocus)
    				{
    					// Only the text is corrected; the local value itself is not updated.
    					// Example: 0, empty or non-numeric text becomes 1, 12 becomes 9, and 1 to
    					// 9 are left as typed.
    					int irDelay = parseField(irDelayEditText, 0);
    					if (irDelay <= 0) {
    						irDelayEditText.setText("1");
    					}
    					if (irDelay > 9) {
    						irDelayEditText.setText("9");
    					}
    				}
    			}
    		});
            
            irSamplingTimesEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
    			@Override
    			public void onFocusChange(View arg0, boolean inFocus) {
    				if (!inFocus)
    				{
    					// This uses the same 1..9 rule as the delay field. Example: -3 becomes 1,
    					// and 15 becomes 9.
    					int samplingtimes = parseField(irSamplingTimesEditText, 0);
    					if (samplingtimes <= 0) {
    						irSamplingTimesEditText.setText("1");
    					}
    					if (samplingtimes > 9) {
    						irSamplingTimesEditText.setText("9");
    					}
    				}
    			}
    		});
            
    		// Build the dialog window
            builder.setView(entryView);
            
            
                    
            builder.setPositiveButton("Apply on camera", new DialogInterface.OnClickListener() {
    	        @Override
    	        public void onClick(DialogInterface dialog, int whichButton) {
    	        	
    	        	// Only models 0 and 1 send anything from here; the dialog closes either way.
    	        	// The focus listeners are run here first, so text still being edited is
    	        	// checked and corrected before it is parsed.
    	        	irLightOffEditText.getOnFocusChangeListener().onFocusChange(irLightOffEditText, false);
    	        	// Light-off is corrected first and light-on second, so the second pass works
    	        	// on an already clamped light-off value. Example: on 5 and off 3: off becomes
    	        	// 10, then on becomes 10, and because the two are equal off becomes 11.
    	        	irLightOnEditText.getOnFocusChangeListener().onFocusChange(irLightOnEditText, false);
    	        	irDelayEditText.getOnFocusChangeListener().onFocusChange(irDelayEditText, false);
    	        	irSamplingTimesEditText.getOnFocusChangeListener().onFocusChange(irSamplingTimesEditText, false);
    	        	// The IR numbers come from the field text as corrected just above, not from
    	        	// camSettings, so what the user sees is what is sent. The switches are read as
    	        	// their current checked state.
    	        	switch (CamModel) {
    	            case 0: // Lite
    	            	 ((LiveFragment)getActivity()).doPositiveClick_CamSysSettingsDialog(
    	            			 powerSpinner.getSelectedItemPosition(), 
    	            			 sysReset.isChecked(), 
    	            			 prerecord.isChecked(), 
    	            			 ledPower.isChecked() ,
    	            			 ledLowPower.isChecked() ,
    	            			 ledRecording.isChecked(),
    	            			 ledSnapshot.isChecked(),
    	            			 ledFlash.isChecked(),
    	            			 ledWifi.isChecked(),
    	            			 sound.isChecked(), 
    	            			 vibration.isChecked(),
    	            			 irAuto.isChecked(),
    	            			 true,
    	            			 Integer.parseInt(irLightOnEditText.getText().toString()),
    	            			 Integer.parseInt(irLightOffEditText.getText().toString()), 
    	            			 Integer.parseInt(irDelayEditText.getText().toString()), 
    	            			 Integer.parseInt(irSamplingTimesEditText.getText().toString()));
    	            	break;
    	            case 1: // Pro
    	            	 ((com.elvenia.mobileapp.wirelesscam.Pro.LiveFragment)getActivity()).doPositiveClick_CamSysSettingsDialog(
    	            			 powerSpinner.getSelectedItemPosition(), 
    	            			 sysReset.isChecked(), 
    	            			 prerecord.isChecked(), 
    	            			 ledPower.isChecked() ,
    	            			 ledLowPower.isChecked() ,
    	            			 ledRecording.isChecked(),
    	            			 ledSnapshot.isChecked(),
    	            			 ledFlash.isChecked(),
    	            			 ledWifi.isChecked(),
    	            			 sound.isChecked(), 
    	            			 vibration.isChecked(),
    	            			 irAuto.isChecked(),
    	            			 true,
    	            			 Integer.parseInt(irLightOnEditText.getText().toString()),
    	            			 Integer.parseInt(irLightOffEditText.getText().toString()), 
    	            			 Integer.parseInt(irDelayEditText.getText().toString()), 
    	            			 Integer.parseInt(irSamplingTimesEditText.getText().toString()));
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
        }
        
        // The created AlertDialog is owned by this DialogFragment, which shows it and tears it
        // down. The button handlers therefore only need to dismiss it.
        return builder.create();
    }
    
}
