/*
 * Shows a dialog for editing the camera's tethering SSID and password, prefilled from the values
 * given to newInstanceWithDetails. Those values sit in static fields, so each new instance
 * overwrites them for every instance. Only the camera model is also kept in the fragment
 * arguments. On Apply the entries are checked, and if they pass they go to the host activity, cast
 * to the LiveFragment type picked by the camera model, and then the dialog is dismissed.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.wirelesscam.Lite.LiveFragment;

public class APSettingsDialog extends DialogFragment {

	/**
	 * Static, so every instance shares them and each newInstanceWithDetails call overwrites them;
	 * they are not stored in the arguments bundle.
	 */
	static String AP_SSID,Password;
	static int CamModel;
	
	/**
	 * Sets the statics and also stores camModel in the arguments, so onCreateDialog can read it
	 * back after the fragment is recreated.
	 */
	public static APSettingsDialog newInstanceWithDetails(String ssid,String password,int camModel) {
		APSettingsDialog frag = new APSettingsDialog();
		Password = password;
		AP_SSID = ssid;
		CamModel = camModel;
		Bundle args = new Bundle();
		args.putInt("camModel", camModel);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The argument takes priority; the static value is used only when the key is absent.
		if (getArguments() != null)
			CamModel = getArguments().getInt("camModel", CamModel);
		LayoutInflater factory = LayoutInflater.from(getActivity());
		final View textEntryView = factory.inflate(R.layout.tether_settings, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Tethering settings on camera");

        //setting ssid
        ((EditText) textEntryView.findViewById(R.id.ap_ssid_edit)).setText(AP_SSID);

        //setting password
        ((EditText) textEntryView.findViewById(R.id.ap_password_edit)).setText(Password);
       
    	builder.setView(textEntryView);
    
    	//setting show/hide password checkbox 
    	CheckBox showPasswordCheckBox = (CheckBox) textEntryView.findViewById(R.id.show_password_checkbox);
    	showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText passwordEditText = (EditText) textEntryView.findViewById(R.id.ap_password_edit);
				
				if(isChecked){
					passwordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}else{
					passwordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				}
				
			}
		} );
    	builder.setCancelable(false);
    	final DialogInterface.OnClickListener applyListener = new DialogInterface.OnClickListener() {
	
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				
                String ssid = ((EditText) textEntryView.findViewById(R.id.ap_ssid_edit)).getText().toString();
                String password = ((EditText) textEntryView.findViewById(R.id.ap_password_edit)).getText().toString();
                //validating password
                boolean checkText = true;
                // This check looks at length alone, inclusive at both ends: 8 and 32 characters
                // pass, while 7 or 33 fail.
                if(password.length()>32 || password.length() < 8) {
                	showAlertDialog("Password should contain only alphabet (a-z or A-Z) or numbers and have 8 to 32 characters.");
                	checkText = false;
                } 
               
                // Both checks always run, so a too-short password together with a spaced SSID
                // raises two alert dialogs.
                if(ssid.contains(" ")) {
                	showAlertDialog("SSID should not contain space.");
                	 checkText = false;
                }
                
				// dismiss is reached only when both checks passed.
				if(checkText){
                
		// Models 0, 1, 2 and 4 each cast the host activity to the LiveFragment class of the
		// matching package. Any other value, such as 3, forwards nothing but still dismisses. The
		// cast throws if the host is of another type.
		switch (CamModel) {
		case 0:
			LiveFragment liteTetherSettingsFrag =  ((LiveFragment)getActivity());
			liteTetherSettingsFrag.doPositiveClick_TetherSettingsDialog(ssid, password);
			break;
		case 1:
			com.elvenia.mobileapp.wirelesscam.Pro.LiveFragment proTetherSettingsFrag = ((com.elvenia.mobileapp.wirelesscam.Pro.LiveFragment)getActivity());
			proTetherSettingsFrag.doPositiveClick_TetherSettingsDialog(ssid, password);
			break;
		case 2:
			com.elvenia.mobileapp.wirelesscam.Firecam.LiveFragment firecamTetherSettingsFrag = ((com.elvenia.mobileapp.wirelesscam.Firecam.LiveFragment)getActivity());
			firecamTetherSettingsFrag.doPositiveClick_TetherSettingsDialog(ssid, password);
			break;	
		case 4:
			com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment matrixTetherSettingsFrag = ((com.elvenia.mobileapp.wirelesscam.Matrix.LiveFragment)getActivity());
			matrixTetherSettingsFrag.doPositiveClick_TetherSettingsDialog(ssid, password);
			break;
		default:
			break;
		}
				dialog.dismiss();
			}
				}
		};
    	builder.setPositiveButton("Apply on camera", applyListener)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
		
		
		// The built dialog and the apply listener both go to
		// TetherSetupDialog.keepOpenUntilDismissed, and its result is the dialog this fragment
		// shows.
		return TetherSetupDialog.keepOpenUntilDismissed(builder.create(), applyListener);
	}

	/**
	 * Shows the message in a WifiAlertDialog through the activity's fragment manager, under the
	 * tag AlertDialog.
	 */
	public void showAlertDialog(String msg){
		DialogFragment  newFragment = WifiAlertDialog.newInstanceWithDetails(
				msg);
		newFragment.show(getActivity().getFragmentManager(), "AlertDialog");

	}
	

}
