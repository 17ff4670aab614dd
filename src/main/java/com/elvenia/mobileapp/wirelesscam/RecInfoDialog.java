/*
 * Shows a dialog with a recording's name, start and end time, and size in kB. The values are
 * stored in static fields by newInstanceWithDetails and read when the dialog is built. They are
 * therefore shared by every instance, and newInstance shows whatever was stored last.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.MviewConstant;

public class RecInfoDialog extends DialogFragment {

	static String m_sRecName;

	static String m_sStart;
	static String m_sEnd;
	static int m_Size;

	public static RecInfoDialog newInstance() {
		RecInfoDialog frag = new RecInfoDialog();
		return frag;
	}

	public static RecInfoDialog newInstanceWithDetails(String rec_name, String start, String end, int mRecSize) {
		RecInfoDialog frag = new RecInfoDialog();
		m_sStart = start;
		m_sRecName = rec_name;
		m_sEnd = end;
		m_Size = mRecSize;
		return frag;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		final View textEntryView = LayoutInflater.from(getActivity()).inflate(R.layout.wificam_rec_info_dialog, null);

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Recording Details")
		.setView(textEntryView);

        TextView textView;
        textView = (TextView)textEntryView.findViewById(R.id.WifiCamRecName);
        textView.setText(m_sRecName);
        try
        {
            textView = (TextView)textEntryView.findViewById(R.id.WifiCamStartTime);
            // Start and end are parsed with the shared date format and shown through the parsed
            // value's toString(); if either parse fails, the rest of this block is skipped and
            // those fields keep their layout text.
            textView.setText(MviewConstant.g_DateFormater.parse(m_sStart).toString());

            textView = (TextView)textEntryView.findViewById(R.id.WifiCamEndTime);
            textView.setText(MviewConstant.g_DateFormater.parse(m_sEnd).toString());
        }
        catch(Exception e)
        {
        }

        textView = (TextView)textEntryView.findViewById(R.id.WifiCamRecSize);
        // The size is shown as given, e.g. 2048 becomes "2048 kB", with no unit conversion.
        textView.setText(Integer.toString(m_Size) + " kB");

		builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int whichButton) {
	        	   dialog.dismiss();
	           }
	       });

		return builder.create();
	}
}
