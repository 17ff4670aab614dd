/*
 * Edits tags and a description for one recording, keyed by the start time passed in the launching
 * intent. onCreate loads any stored entry for that key from the shared MetadataManager and fills
 * the two text fields. The Apply button builds a new entry from the fields and stores it under the
 * same key, and either button closes the screen.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.upload.DBMetadata;
import com.elvenia.mobileapp.lib.upload.MetadataManager;

public class MetadataEditFirecam extends Activity implements View.OnClickListener
{
    private static final String TAG = "MetadataEditFirecam";
    private String      m_sFilename;
    private String      m_sStartTime;
    private String      m_sMacId;
    private TextView    m_Tags;
    private TextView    m_Description;
    private Button      m_CancelButton;
    private Button      m_ApplyButton;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        DBMetadata Metadata = null;

        Intent intent = getIntent();
        if (intent != null)
        {
            m_sFilename     = intent.getStringExtra("Filename");
            m_sStartTime    = intent.getStringExtra("StartTime");
            m_sMacId        = intent.getStringExtra("MACId");

        }
        // Without a start time no lookup is made, so both fields start with their layout text.
        if (m_sStartTime != null)
        {
            Metadata = MetadataManager.getInstance().getMetadata(m_sStartTime);
        }

        setContentView(R.layout.metadata_wificam);
        TextView filename = (TextView) findViewById(R.id.MetadataFilename);
        filename.setText(m_sFilename);

        m_Tags = (TextView)findViewById(R.id.MetadataTags);
        m_Description = (TextView)findViewById(R.id.MetadataDescription);

        // When nothing is stored for the key, the fields keep their layout defaults.
        if (Metadata != null)
        {
            m_Tags.setText(Metadata.tags);
            m_Description.setText(Metadata.description);
        }

        m_ApplyButton = (Button)findViewById(R.id.MetadataApplyButton);
        m_CancelButton = (Button)findViewById(R.id.MetadataCancelButton);

        m_ApplyButton.setOnClickListener(this);
        m_CancelButton.setOnClickListener(this);

    }

    @Override
    public void onClick(View v) {

        switch (v.getId())
        {
            case R.id.MetadataApplyButton:
                saveMetadata();
                break;

            case R.id.MetadataCancelButton:
                break;
        }
        // Reached for every click, so Cancel closes the screen without saving and Apply closes it
        // right after storing.
        finish();
    }

    private void saveMetadata()
    {
        // A fresh entry is built rather than the loaded one being edited, so only tags and
        // description are set on what addMetadata receives.
        DBMetadata Metadata = new DBMetadata();
        Metadata.tags = m_Tags.getText().toString();
        Metadata.description = m_Description.getText().toString();
        MetadataManager.getInstance().addMetadata(m_sStartTime, Metadata);

    }
}
