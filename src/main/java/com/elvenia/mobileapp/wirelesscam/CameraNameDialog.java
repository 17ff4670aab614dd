/*
 * Shows an editable details dialog for one wireless camera and reports the user's choice to the
 * hosting activity. newInstanceWithDetails stores MAC, IP, name, version, default flag and rename
 * permission in static fields, and onCreateDialog later reads them to fill the inflated layout, so
 * they must be set before the dialog is built. Ok hands the MAC, the edited name and the default
 * checkbox to ExternalCamDiscovery.doPositiveClick_CameraNameDialog; Cancel calls its negative
 * handler.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ExternalCamDiscovery;

public class CameraNameDialog extends DialogFragment {
    /**
     * Sets no details, so the dialog shows whatever the static fields hold from the last
     * newInstanceWithDetails call, or nulls and false if none was made.
     */
    public static CameraNameDialog newInstance() {
        CameraNameDialog frag = new CameraNameDialog();
        return frag;
    }

    /**
     * The arguments go into static fields, not the new instance, so a later call changes what any
     * dialog shows when it is next built.
     */
    public static CameraNameDialog newInstanceWithDetails(String sMACAddress, String sIPAddress, String sCamName, String sCamVersion, boolean bIsDefault, boolean isNameChangeAllowed) {
        CameraNameDialog frag = new CameraNameDialog();
        m_sMACAddress = sMACAddress;
        m_sIPAddress = sIPAddress;
        m_sCamName = sCamName;
        m_sCamVersion = sCamVersion;
        m_bIsDefault = bIsDefault;
        mIsNameChangeAllowed = isNameChangeAllowed;
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(getActivity());
        final View textEntryView = factory.inflate(R.layout.wificam_name_dialog, null);
        AlertDialog.Builder builder=new AlertDialog.Builder(getActivity());
        builder.setTitle("Camera Details");
        builder.setView(textEntryView);

        TextView m_TextView = (TextView)textEntryView.findViewById(R.id.WifiCamMacAddress); // add text
        m_TextView.setText(m_sMACAddress);
        m_TextView = (TextView)textEntryView.findViewById(R.id.WifiCamIPAddress); // add text
        m_TextView.setText(m_sIPAddress);

        m_TextView = (TextView)textEntryView.findViewById(R.id.WifiCamVersion); // add text
        m_TextView.setText(m_sCamVersion);

        EditText m_EditText=(EditText)textEntryView.findViewById(R.id.WifiCamName); // add text
        m_EditText.setText(m_sCamName);

        // Both branches set the box explicitly, so its state always matches m_bIsDefault.
        if (m_bIsDefault == true)
        {
            CheckBox m_Checkbox = (CheckBox)textEntryView.findViewById(R.id.WifiCamDefault);
            m_Checkbox.setChecked(true);
        }
        else
        {
            CheckBox m_Checkbox = (CheckBox)textEntryView.findViewById(R.id.WifiCamDefault);
            m_Checkbox.setChecked(false);
        }

        // The hidden name field still holds m_sCamName, so Ok reports the unchanged name.
        if(!mIsNameChangeAllowed)
        {
            textEntryView.findViewById(R.id.WifiCamName).setVisibility(View.GONE);
            textEntryView.findViewById(R.id.WifiCamNameText).setVisibility(View.GONE);
        }

        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                // Values are read from the views at click time; the host activity must be an
                // ExternalCamDiscovery or the cast fails.
                String mCamName = ((EditText)textEntryView.findViewById(R.id.WifiCamName)).getText().toString();
                boolean mDefault = ((CheckBox)textEntryView.findViewById(R.id.WifiCamDefault)).isChecked();

                ((ExternalCamDiscovery)getActivity()).doPositiveClick_CameraNameDialog(m_sMACAddress, mCamName,mDefault);
                dialog.dismiss();
            }
        })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ((ExternalCamDiscovery)getActivity()).doNegativeClick_CameraNameDialog();
                        dialog.dismiss();
                    }
                });
        return builder.create();
    }

    /**
     * Static, so shared by every CameraNameDialog until newInstanceWithDetails runs again.
     */
    static String m_sMACAddress;
    static String m_sIPAddress;
    static String m_sCamName;
    static String m_sCamVersion;
    static boolean m_bIsDefault;
    static boolean mIsNameChangeAllowed;
}
