/*
 * Lets the user view and change the tags and description attached to one on-phone recording.
 * onCreate takes a file name and a session start time from the launching intent. It looks up the
 * session, then the recording found through the session's mediafiles value, then any metadata row
 * linked from that recording, and fills the two text fields. The recording, metadata and id it
 * keeps are what saveMetadata later updates or creates when Apply is pressed. Either button closes
 * the screen.
 */
package com.elvenia.mobileapp.phonecam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.upload.DBMetadata;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;

public class MetadataEditOnPhone extends Activity implements View.OnClickListener
{
    private static final String TAG = "MetadataEditOnPhone";
    private String m_sFilename = null;
    private String m_sStartTime = null;
    private TextView m_Tags = null;
    private TextView m_Description = null;
    private Button m_ApplyButton = null;
    private Button m_CancelButton = null;
    private RecordingDatabase m_Database = null;
    /**
     * Set only when the session lookup finds a recording, and saveMetadata does nothing while it
     * is null, so Apply saves nothing without a start time or a found recording.
     */
    DBRecording m_Rec = null;
    DBMetadata m_Metadata = null;
    /**
     * -1 means the recording has no metadata row yet; any other value is the row index later
     * passed back to updateMetadata.
     */
    int m_iMetadataId = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        if (intent != null)
        {
            m_sFilename = intent.getStringExtra("Filename");
            m_sStartTime = intent.getStringExtra("StartTime");
        }

        setContentView(R.layout.metadata_wificam);

        TextView tv = (TextView)findViewById(R.id.MetadataFilename);
        tv.setText(m_sFilename);

        m_Tags = (TextView)findViewById(R.id.MetadataTags);
        m_Description = (TextView)findViewById(R.id.MetadataDescription);

        m_ApplyButton = (Button) findViewById(R.id.MetadataApplyButton);
        m_CancelButton = (Button) findViewById(R.id.MetadataCancelButton);

        m_ApplyButton.setOnClickListener(this);
        m_CancelButton.setOnClickListener(this);

        // Without a start time no database is opened, so the fields stay blank and onDestroy has
        // nothing to close.
        if (m_sStartTime != null)
        {
            m_Database = new RecordingDatabase(this);

            DBRecordingSession rec = m_Database.getRecordingSession(m_sStartTime);
            // Both checks guard the lookups, so an unknown start time or a session with an empty
            // mediafiles string leaves the form empty.
            if(rec != null)
            if(!rec.mediafiles.isEmpty())
            {
                Log.d(TAG, "media files " + rec.mediafiles);
                m_Rec = m_Database.getRecordingByIndex(rec.mediafiles);
                if (m_Rec != null)
                {
                    m_iMetadataId = m_Rec.metadata;

                    Log.d(TAG, "m_iMetadataId "+ m_iMetadataId);

                    if (m_iMetadataId != -1)
                    {
                        // The index is passed as text, so a metadata value of 7 is looked up as
                        // "7".
                        m_Metadata = m_Database.getMetadataByIndex(Integer.toString(m_Rec.metadata));
                    }

                    if (m_Metadata != null)
                    {
                        m_Tags.setText(m_Metadata.tags);
                        m_Description.setText(m_Metadata.description);
                    }
                }
            }
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (m_Database != null)
        {
            m_Database.closeDatabase();
        }
    }


    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.MetadataApplyButton:
                saveMetadata();
                break;

            case R.id.MetadataCancelButton:
                break;

            default:
                break;
        }

        // Finish runs after every click, so Apply saves and then closes, while Cancel only closes.
        this.finish();
    }

    private void saveMetadata()
    {
        if (m_Rec != null)
        {
            // An existing row is overwritten in place under the same index, keeping the
            // recording's link unchanged.
            if (m_Metadata != null)
            {
                m_Metadata.tags = m_Tags.getText().toString();
                m_Metadata.description = m_Description.getText().toString();

                m_Database.updateMetadata(String.valueOf(m_iMetadataId), m_Metadata);
            }
            else
            {
                // With no linked row yet, a new one is inserted. Its returned index goes into the
                // recording's metadata field, and the recording row, keyed by its filename, is
                // written back so the link persists.
                m_Metadata = new DBMetadata();
                m_Metadata.tags = m_Tags.getText().toString();
                m_Metadata.description = m_Description.getText().toString();

                long idx = m_Database.addMetadata(m_Metadata);
                // The long row id is narrowed to int to fit the recording's metadata field.
                m_Rec.metadata = (int)idx;
                m_Database.updateRecording(m_Rec.filename, m_Rec);
            }
        }

    }

}
