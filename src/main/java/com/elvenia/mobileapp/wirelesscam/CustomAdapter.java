/*
 * Binds each NFile recording to a list row showing its start time, size, duration, a type icon and
 * a selection checkbox, with preview and edit buttons. m_CamModel picks which hosting activity
 * class all row actions go to: 0 Lite, 1 Pro, 2 Firecam, 3 phone recordings, 4 Matrix, and the
 * activity passed in must be of that class for the casts to work. Selection state lives in the
 * activity, not the rows: getView reads it on every bind and the checkbox writes it back only
 * while getUploadStatus reports no file handling in progress.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.Activity;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.NovatekConstant;
import com.elvenia.mobileapp.lib.externalcam.NFile;
import com.elvenia.mobileapp.phonecam.OnPhoneRecordings;
import com.elvenia.mobileapp.wirelesscam.Lite.RecordingFragment;

import java.text.ParseException;
import java.util.ArrayList;

public class CustomAdapter extends ArrayAdapter<NFile> {
    /**
     * The same list given to the ArrayAdapter superclass; getView indexes it directly by position.
     */
    ArrayList<NFile> list;
    LayoutInflater m_LayoutInflater;
    /**
     * Holder for the row being bound, reassigned on every getView call, so listeners capture only
     * the position.
     */
    ViewHolder m_ViewHolder;
    int m_CamModel;
    Activity m_Activity;

    protected class ViewHolder {
        ImageButton previewButton;
        TextView filename;
        ImageButton editButton;
        CheckBox checkBox;
        TextView duration;
        TextView filesize;
        ImageButton typeButton;
    }

    /**
     * textViewResourceId is only forwarded to the superclass; getView inflates cam_filelistview
     * itself.
     */
    public CustomAdapter(int iCamModel, Activity activity, int textViewResourceId, ArrayList<NFile> objects) {
        super(activity.getBaseContext(), textViewResourceId, objects);
        m_CamModel = iCamModel;
        m_Activity = activity;
        m_LayoutInflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);
        list = objects;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        // Recycled rows carry their holder in the view tag, so the findViewById lookups run once
        // per inflated row.
        if (convertView == null) {
            convertView = m_LayoutInflater.inflate(R.layout.cam_filelistview, null);
            m_ViewHolder = new ViewHolder();
            m_ViewHolder.previewButton = (ImageButton) convertView.findViewById(R.id.PreviewRecordButton);
            m_ViewHolder.filename = (TextView) convertView.findViewById(R.id.UploadFilename);
            m_ViewHolder.editButton = (ImageButton) convertView.findViewById(R.id.EditRecordButton);
            m_ViewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.UploadItemCheckBox);
            m_ViewHolder.duration = (TextView) convertView.findViewById(R.id.UploadFileDuration);
            m_ViewHolder.filesize = (TextView) convertView.findViewById(R.id.UploadFilesize);
            m_ViewHolder.typeButton = (ImageButton) convertView.findViewById(R.id.FileTypeButton);
            // Applying this only to new rows is enough because m_CamModel is fixed for the
            // adapter, so every recycled row already had it.
            if(m_CamModel == 0) //if lite app
            {
                m_ViewHolder.editButton.setVisibility(View.INVISIBLE);
            }
            convertView.setTag(m_ViewHolder);
        } else {
            m_ViewHolder = (ViewHolder) convertView.getTag();
        }

        final NFile recordingFile = list.get(position);

        String sduration = "";
        String sfilesize = "";
        int hour;
        int minute;
        int sec;
        // Stays the raw file name if a date below fails to parse.
        String starttime = recordingFile.name;
        // Decimal units: size/1000 gives KB, and above 1000 KB it is divided again with integer
        // division; e.g. 2,500,000 bytes gives 2500 KB and shows "2 MB", while 1,000,999 bytes
        // gives exactly 1000 KB and shows "1000 KB".
        long fileSize = recordingFile.size/1000;
        if(fileSize>1000)
        {
            sfilesize = (fileSize/1000)+" MB";
        }
        else
        {
            sfilesize = (fileSize)+" KB";
        }

        try {
            // Snapshots are matched anywhere in the lower-cased name and get no duration, leaving
            // the duration text empty.
            if (recordingFile.name.toLowerCase().contains(".jpg"))
            {
                m_ViewHolder.typeButton.setImageDrawable(ContextCompat.getDrawable(m_Activity, R.drawable.mots_snapshot));
            }
            else
            {
                // Duration is stop minus create time in whole seconds; e.g. 3725 s gives 1 h, 2
                // min, 5 s and prints "01:02:05". Hours are not wrapped, so 90000 s prints
                // "25:00:00".
                long dur = (MviewConstant.g_DateFormater.parse(recordingFile.stoptime).getTime() - MviewConstant.g_DateFormater.parse(recordingFile.createtime).getTime()) / 1000;
                sec = (int)dur % 60;
                minute = (int)((dur / 60) % 60);
                hour = (int)(dur / 3600);
                sduration = String.format("%02d:%02d:%02d", hour, minute, sec);
                // Any non-snapshot whose name lacks .mp4 gets the audio icon.
                if(recordingFile.name.toLowerCase().contains(".mp4"))
                {
                    m_ViewHolder.typeButton.setImageDrawable(ContextCompat.getDrawable(m_Activity, R.drawable.mots_video_file));
                }
                else
                {
                    m_ViewHolder.typeButton.setImageDrawable(ContextCompat.getDrawable(m_Activity, R.drawable.mots_audio_file));
                }
            }


            starttime = MviewConstant.NOVATEK_DATE_FORMAT.format(MviewConstant.g_DateFormater.parse(recordingFile.createtime));
        } catch (ParseException e) {
            e.printStackTrace();
        }
        m_ViewHolder.filename.setText(starttime);
        m_ViewHolder.filesize.setText(sfilesize);
        m_ViewHolder.duration.setText(sduration);
        // Set on every bind because a recycled row's box would otherwise show the state of the
        // item it last displayed.
        m_ViewHolder.checkBox.setChecked(getCheckBox(position));

        // Listeners are replaced on every bind so each captures this row's current position.
        m_ViewHolder.checkBox.setOnClickListener( new View.OnClickListener() {
            public void onClick(View v) {
                NovatekConstant.FileHandleState eFileHandleState = getUploadStatus();

                // While files are being handled the selection cannot change
                if (eFileHandleState != NovatekConstant.FileHandleState.NONE)  {
                    ((CheckBox) v).setChecked(getCheckBox(position));
                }
                else
                {
                    // Stores the new state in the activity, which getCheckBox reads back on the
                    // next bind.
                    setCheckBox(position, ((CheckBox) v).isChecked());
                }
            }

        });

        m_ViewHolder.previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An unknown model falls to default and the click does nothing.
                switch(m_CamModel)
                {
                    case 0: //Lite
                        ((RecordingFragment)m_Activity).startPlayback(position);
                        break;
                    case 1: //Pro
                        ((com.elvenia.mobileapp.wirelesscam.Pro.RecordingFragment)m_Activity).startPlayback(position);
                        break;
                    case 2:
                        ((com.elvenia.mobileapp.wirelesscam.Firecam.RecordingFragment)m_Activity).startPlayback(position);
                        break;
                    case 3:
                        ((OnPhoneRecordings)m_Activity).startPlayback(position);
                        break;
                    case 4:
                        ((com.elvenia.mobileapp.wirelesscam.Matrix.RecordingFragment)m_Activity).startPlayback(position);
                        break;
                    default:
                        break;
                }
            }

        });
        m_ViewHolder.editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Lite (0) has no case, so an edit click for it does nothing.
                switch(m_CamModel)
                {
                    case 1: //Pro
                        ((com.elvenia.mobileapp.wirelesscam.Pro.RecordingFragment)m_Activity).editMetadata(position);
                        break;
                    case 2: //Firecam
                        ((com.elvenia.mobileapp.wirelesscam.Firecam.RecordingFragment)m_Activity).editMetadata(position);
                        break;
                    case 3: //Phone
                        ((OnPhoneRecordings)m_Activity).editMetadata(position);
                        break;
                    case 4: //Matrix
                        ((com.elvenia.mobileapp.wirelesscam.Matrix.RecordingFragment)m_Activity).editMetadata(position);
                        break;
                    default:
                        break;
                }
            }

        });
        return convertView;
    }

    /**
     * Returns false for an unknown model.
     */
    private boolean getCheckBox(int position)
    {
        boolean bCheckBox = false;
        switch(m_CamModel)
        {
            case 0: //Lite
                bCheckBox = ((RecordingFragment)m_Activity).getCheckBoxStatus(position);
                break;
            case 1: //Pro
                bCheckBox = ((com.elvenia.mobileapp.wirelesscam.Pro.RecordingFragment)m_Activity).getCheckBoxStatus(position);
                break;
            case 2: //Firecam
                bCheckBox = ((com.elvenia.mobileapp.wirelesscam.Firecam.RecordingFragment)m_Activity).getCheckBoxStatus(position);
                break;
            case 3: //Phone
                bCheckBox = ((OnPhoneRecordings)m_Activity).getCheckBoxStatus(position);
                break;
            case 4:
                bCheckBox = ((com.elvenia.mobileapp.wirelesscam.Matrix.RecordingFragment)m_Activity).getCheckBoxStatus(position);
                break;
            default:
                bCheckBox = false;
                break;
        }
        return bCheckBox;
    }

    private void setCheckBox(int position, boolean iscChecked)
    {
        switch(m_CamModel)
        {
            case 0: //Lite
                ((RecordingFragment)m_Activity).setCheckBoxStatus(position, iscChecked);
                break;
            case 1: //Pro
                ((com.elvenia.mobileapp.wirelesscam.Pro.RecordingFragment)m_Activity).setCheckBoxStatus(position, iscChecked);
                break;
            case 2: //Firecam
                ((com.elvenia.mobileapp.wirelesscam.Firecam.RecordingFragment)m_Activity).setCheckBoxStatus(position, iscChecked);
                break;
            case 3: //Phone
                ((OnPhoneRecordings)m_Activity).setCheckBoxStatus(position, iscChecked);
                break;
            case 4:
                ((com.elvenia.mobileapp.wirelesscam.Matrix.RecordingFragment)m_Activity).setCheckBoxStatus(position, iscChecked);
                break;
            default:
                break;
        }
    }

    /**
     * Only Pro, Firecam and Matrix are asked; Lite, phone recordings and unknown models always
     * report NONE, so their selection can always change.
     */
    private NovatekConstant.FileHandleState getUploadStatus()
    {
        NovatekConstant.FileHandleState eFileHandleState = NovatekConstant.FileHandleState.NONE;
        switch(m_CamModel)
        {
            case 1: //Pro
                eFileHandleState = ((com.elvenia.mobileapp.wirelesscam.Pro.RecordingFragment)m_Activity).getUploadStatus();
                break;
            case 2: //Firecam
                eFileHandleState = ((com.elvenia.mobileapp.wirelesscam.Firecam.RecordingFragment)m_Activity).getUploadStatus();
                break;
            case 4:
                eFileHandleState = ((com.elvenia.mobileapp.wirelesscam.Matrix.RecordingFragment)m_Activity).getUploadStatus();
            default:
                break;
        }
        return eFileHandleState;
    }
}
