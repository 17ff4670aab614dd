/*
 * Binds a list of UploadFile entries to rows that show start time, size, duration, a media type
 * icon and an upload status icon. getView reuses recycled rows through a ViewHolder kept in each
 * row's tag. It asks the hosting activity for each row's upload state, and the activity class it
 * casts to depends on the model number given to the constructor.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.upload.UploadFile;
import com.elvenia.mobileapp.wirelesscam.Pro.WifiUploadService;

import java.util.ArrayList;

public class UploadCustomAdapter extends ArrayAdapter<UploadFile>
{
    Activity m_Activity;
    ArrayList<UploadFile> m_Files;
    int m_Model;
    /**
     * Holds the views of the row being bound; it is reassigned on every getView call, so it is
     * valid only inside that call.
     */
    ViewHolder m_ViewHolder;
    LayoutInflater m_LayoutInflater;



    public UploadCustomAdapter(Activity context, int Model, int textViewResourceId, ArrayList<UploadFile> objects)
    {
        // The base context goes to ArrayAdapter, while the inflater comes from the activity
        // itself.
        super(context.getBaseContext(), textViewResourceId, objects);
        m_Files         = objects;
        m_Activity      = context;
        m_Model         = Model;
        m_LayoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    protected class ViewHolder
    {
        TextView filename;
        TextView duration;
        TextView filesize;
        Button typeButton;
        ImageView status;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        if (convertView == null) {
            convertView = m_LayoutInflater.inflate(R.layout.upload_filelistview, null);

            m_ViewHolder = new ViewHolder();
            m_ViewHolder.status = (ImageView) convertView.findViewById(R.id.UploadStatusImgView);
            m_ViewHolder.filename = (TextView) convertView.findViewById(R.id.UploadStatusFilename);
            m_ViewHolder.duration = (TextView) convertView.findViewById(R.id.UploadStatusFileDuration);
            m_ViewHolder.filesize = (TextView) convertView.findViewById(R.id.UploadStatusFilesize);
            m_ViewHolder.typeButton = (Button) convertView.findViewById(R.id.UploadFileTypeButton);

            convertView.setTag(m_ViewHolder);
        }
        else
        {
            m_ViewHolder = (ViewHolder)convertView.getTag();
        }

        UploadFile file = m_Files.get(position);

        // The filename view shows the file's start time.
        m_ViewHolder.filename.setText(file.startTime);
        m_ViewHolder.filesize.setText(file.size);
        m_ViewHolder.duration.setText(file.duration);

        // Types other than 0, 1 and 2 leave the button background unchanged, so a recycled row
        // keeps its previous icon.
        switch (file.type)
        {
            case 0: // video
                m_ViewHolder.typeButton.setBackgroundResource(R.drawable.video);
                break;

            case 1: // music
                m_ViewHolder.typeButton.setBackgroundResource(R.drawable.music);
                break;

            case 2: // image
                m_ViewHolder.typeButton.setBackgroundResource(R.drawable.image);
                break;
        }
        int state = 1;  // set to upload ongoing at default

        // Models 1, 2 and 4 cast the activity to the matching WifiUploadService class, which
        // throws if the activity is of another type; any other model leaves the state at 1.
        switch (m_Model)
        {
            case 1: // Pro
                // The row position is the index passed to the service.
                state = ((WifiUploadService)m_Activity).getUploadState(position);
                break;
                        
            case 2: // Firecam
                state = ((com.elvenia.mobileapp.wirelesscam.Firecam.WifiUploadService)m_Activity).getUploadState(position);
                break;


            case 4: // Matrix
                state = ((com.elvenia.mobileapp.wirelesscam.Matrix.WifiUploadService)m_Activity).getUploadState(position);
                break;

            default:
                break;
        }

        // States outside 1 to 3 leave the status image untouched, so a recycled row keeps its
        // previous status icon.
        switch (state)
        {
            case 1: // upload ongoing
                m_ViewHolder.status.setImageResource(R.drawable.cloud_uploading);
                break;

            case 2: // upload succeeded
                m_ViewHolder.status.setImageResource(R.drawable.cloud_upload_ok);
                break;

            case 3: // upload failed
                m_ViewHolder.status.setImageResource(R.drawable.cloud_upload_failed);
                break;
        }



        return convertView;

    }
}
