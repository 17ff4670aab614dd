/*
 * Collects the hotspot SSID and password in a dialog and passes them to the ExternalCamDiscovery
 * activity that shows it. Prefill values come from static fields set by newInstanceWithDetails, so
 * all instances share them. keepOpenUntilDismissed rewires the Ok button: failed validation shows
 * an alert and leaves this dialog open, while valid input is handed to the activity and the dialog
 * is closed.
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
import com.elvenia.mobileapp.application.ExternalCamDiscovery;

public class TetherSetupDialog extends DialogFragment {

	static String AP_SSID, Password;
	static boolean Rem_Settings = false;

	public static TetherSetupDialog newInstance() {
		TetherSetupDialog frag = new TetherSetupDialog();
		return frag;
	}

	public static TetherSetupDialog newInstanceWithDetails(String aP_SSID, String Pass, boolean rem) {
		TetherSetupDialog frag = new TetherSetupDialog();
		Password = Pass;
		AP_SSID = aP_SSID;
		Rem_Settings = rem;

		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.tether_details, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Not cancelable, so only Cancel or an accepted Ok closes it.
		builder.setTitle("Tethering Details")
		.setView(textEntryView)
		.setCancelable(false);	

		((EditText)textEntryView.findViewById(R.id.ap_ssid_edit)).setText(AP_SSID);
		((EditText)textEntryView.findViewById(R.id.ap_password_edit)).setText(Password);

		((CheckBox)textEntryView.findViewById(R.id.show_password_checkbox)).setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				EditText pass = (EditText)textEntryView.findViewById(R.id.ap_password_edit);
				// Checking the box sets only the password variation with no input class;
				// unchecking sets the text class with the password variation, which masks the
				// input.
				if(isChecked)
					pass.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD);
				else
					pass.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			}		

		});

		final DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				String ssid = ((EditText)textEntryView.findViewById(R.id.ap_ssid_edit)).getText().toString();
				String pass = ((EditText)textEntryView.findViewById(R.id.ap_password_edit)).getText().toString();

				boolean valid = true;
				// The password passes when its length is 8 to 32 inclusive: "abc" fails with
				// length 3, and a 9-character password passes.
				if(pass.length() > 32 || pass.length() < 8)
				{
					showAlertDialog("Password should contain only alphabet (a-z or A-Z) or numbers and have 8-32 characters.");
					valid = false;
				}
				// Both checks always run, so a bad password together with an SSID containing a
				// space raises two alerts.
				if(ssid.contains(" "))
				{
					showAlertDialog("SSID should not contain space.");
					valid = false;
				}

				// The hosting activity must be ExternalCamDiscovery or the cast throws; the third
				// argument passed to it is always true here.
				if(valid)
				{
					((ExternalCamDiscovery) getActivity()).doPositiveClick_TetherSettingsDialog(ssid, pass, true);
					dialog.dismiss();
				}
			}
		};
		builder.setPositiveButton("Ok", okListener)
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {

				dialog.dismiss();
			}
		});

		return keepOpenUntilDismissed(builder.create(), okListener);
	}

	/**
	 * Makes the positive button run listener without closing the dialog, so invalid input keeps it
	 * open; listener dismisses it when the input is accepted.
	 */
	static AlertDialog keepOpenUntilDismissed(final AlertDialog alert, final DialogInterface.OnClickListener listener) {
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface d) {
				// The button exists only once the dialog is shown, so the override is installed in
				// onShow; it replaces the builder's handler, which would dismiss the dialog after
				// every click.
				alert.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(alert, AlertDialog.BUTTON_POSITIVE);
					}
				});
			}
		});
		return alert;
	}

	public void showAlertDialog(String msg)
	{
		DialogFragment newFragment = WifiAlertDialog.newInstanceWithDetails(msg);
		// The alert goes through the activity's fragment manager and appears over this dialog.
		newFragment.show(getActivity().getFragmentManager(), "AlertDialog");
	}
}
