/*
 * Shows the recording sessions stored in the phone's database as a checkable list, from which rows
 * can be played, have their metadata edited, be deleted or be sent for upload. prepareFilelist
 * builds parallel structures from the database: m_RecList, m_FilesNames, the adapter rows and
 * m_aCheckBoxState, all indexed by list position. The public methods take a row position and read
 * those structures at that index. Delete and upload act on the checked positions. Delete then
 * rebuilds everything through prepareFilelist, while upload writes the sessions back and hands off
 * to the upload screen.
 */
package com.elvenia.mobileapp.phonecam;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.externalcam.NFile;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;
import com.elvenia.mobileapp.viewer.SnapshotSingleView;
import com.elvenia.mobileapp.wirelesscam.CustomAdapter;
import com.elvenia.mobileapp.wirelesscam.Playback;

import java.util.ArrayList;

public class OnPhoneRecordings extends AppCompatActivity implements View.OnClickListener
{
    static 
    {
        // Runs once when the class loads, before any instance inflates a layout, so vector
        // drawables can be used from resources.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = "OnPhoneRecordings";
    private ListView m_FileListView = null;
    private Button m_UploadButton = null;
    private ProgressDialog m_ProgressDialog = null;

    // one dimension array, store the filenames
    private String[] m_FilesNames = null;

    //mobile DB
    ArrayList<DBRecordingSession> m_RecList = null;

    /**
     * Recreated on every prepareFilelist call and cleared in onDestroy.
     */
    private CustomAdapter m_CustomAdapter = null;
    //select all the files or not
    private boolean m_bSelectAll = false;

    //keep the check box status
    private boolean[] m_aCheckBoxState = null;
    private  RecordingDatabase m_Database = null;

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.phone_filelist);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME |
                ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Recording List");


        m_FileListView=(ListView)findViewById(R.id.FileView);
        if (m_FileListView != null)
        {
            m_FileListView.setPadding(10, 10, 10, 10);
        }

        m_UploadButton = (Button) findViewById(R.id.UploadButton);
        m_UploadButton.setOnClickListener(this);

        Utils.openRecordingDir();

        m_Database = new RecordingDatabase(this);

        //load the on-phone recording list from the database
        prepareFilelist();
    }

    @Override
    public void onStart() 
    {
        super.onStart();
    }

    @Override
    public void onBackPressed()
    {
        finish();
    }

    @Override
    public void onDestroy() 
    {
        super.onDestroy();

        if (m_Database != null)
        {
            m_Database.closeDatabase();
        }

        if (m_CustomAdapter!=null)
        {
            m_CustomAdapter.clear();
            m_CustomAdapter = null;
        }
    
    }
    

    private void prepareFilelist()
    {
        m_bSelectAll=false;

        m_RecList = null;

        m_RecList = m_Database.getRecordingSessionList(3);
        if(m_CustomAdapter!=null)
            m_CustomAdapter=null;

        if(m_aCheckBoxState!=null)
            m_aCheckBoxState=null;

        if (m_FilesNames != null)
            m_FilesNames = null;

        //get the number of the files
        int m_NumFiles = m_RecList.size();

        ArrayList<NFile> rl = new ArrayList<NFile>();

        // Arrays are sized to the session count. A session whose recording is not found is dropped
        // from m_RecList and adds no row to rl, so rows and sessions keep the same positions.
        if (m_NumFiles > 0)
        {
            // Sized before any sessions are dropped, so after a drop the trailing slots stay null.
            // The check-box array below uses the reduced count instead.
            m_FilesNames = new String[m_NumFiles];

            for(int i = 0; i < m_NumFiles; i++ )
            {
                DBRecording recording = m_Database.getRecordingByIndex(m_RecList.get(i).mediafiles);
                if (recording != null)
                {
                    NFile recfile = new NFile();
                    recfile.createtime = recording.starttime;
                    recfile.stoptime = recording.endtime;
                    recfile.name = recording.filename;
                    recfile.size = recording.filesize;
                    rl.add(recfile);

                    String fullname = recording.filename;
                    Log.d(TAG, " ================== " + i + " " + fullname);
                    if(fullname != null)
                    {
                        // Keeps only the part after the last slash, e.g. "a/b/c.mp4" gives
                        // "c.mp4". With no slash, lastIndexOf returns -1 and the whole name is
                        // kept; a null filename leaves the slot null.
                        int iIndex = fullname.lastIndexOf("/");
                        m_FilesNames[i] = fullname.substring(iIndex + 1);
                    }

                }
                else
                {
                    // Removing a session shifts the later ones down by one, so the count and the
                    // loop index step back to revisit position i with the next session.
                    m_RecList.remove(i);
                    m_NumFiles--;
                    i--;
                }
            }

            m_CustomAdapter = new CustomAdapter(3, OnPhoneRecordings.this, R.layout.custom_listview, rl);
            m_FileListView.setAdapter(m_CustomAdapter);

            // Sized to the count left after drops, so it matches rl and m_RecList; every entry
            // starts unchecked.
            m_aCheckBoxState = new boolean[m_NumFiles];
        }
        else
        {
            // In this branch m_aCheckBoxState stays null, so delete, select-all and upload all do
            // nothing until sessions exist.
            m_FileListView.setAdapter(null);
            Toast.makeText(this, "No recording.", Toast.LENGTH_LONG).show();
        }
    }

    public void startPlayback(int pos)
    {
        String filepath = m_FilesNames[pos];
        // Any name containing ".jpg" in any case, e.g. "IMG.JPG", opens the snapshot viewer, and
        // every other name goes to playback. Both paths build the same full path under the fixed
        // recording directory.
        if(filepath.toLowerCase().contains(".jpg"))
        {
            Intent viewing_intent = new Intent(OnPhoneRecordings.this,
                    SnapshotSingleView.class);
            String fullpath = "/sdcard/mviewRecording/OnPhoneCam//" + m_FilesNames[pos];
            viewing_intent.putExtra("SnapshotPath", fullpath);

            startActivity(viewing_intent);
        }
        else
        {
            Intent intent = new Intent(getApplicationContext(), Playback.class);
            String fullpath = "/sdcard/mviewRecording/OnPhoneCam//" + m_FilesNames[pos];
            intent.putExtra("FilePath", fullpath);
            startActivity(intent);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wificam_filelist_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch (id)
        {
            case android.R.id.home:
            {
                finish();
                break;
            }

            case R.id.WifiDeleteButton:
            {
                if (m_aCheckBoxState != null && m_aCheckBoxState.length > 0)
                {
                    deleteFile();
                }
                break;
            }

            case R.id.WificamSelectAll:
            {
                if (m_aCheckBoxState != null)
                {
                    // Toggles between checking and unchecking every row. Because setCheckBoxStatus
                    // clears the flag when a row is unchecked, the next Select All after that
                    // checks every row again.
                    if (m_bSelectAll)
                    {
                        m_bSelectAll = false;
                    }
                    else
                    {
                        m_bSelectAll = true;
                    }

                    for (int i = 0; i < m_aCheckBoxState.length; i++)
                    {
                        m_aCheckBoxState[i] = m_bSelectAll;
                    }

                    // Refreshes the list so the rows are redrawn after the state change.
                    m_CustomAdapter.notifyDataSetChanged();
                }
                break;
            }
        }

        return true;
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.UploadButton:
                upload();
                break;

            default:
                break;
        }

    }

    private void deleteFile()
    {
        // The dialog is shown and dismissed within this same call, around the deletions and the
        // reload.
        m_ProgressDialog = ProgressDialog.show(OnPhoneRecordings.this, "","Deleting files ...", true);
        m_ProgressDialog.setCancelable(false);

        for (int i = 0; i < m_aCheckBoxState.length; i++)
        {
            if (m_aCheckBoxState[i])
            {
                // Positions map to m_RecList because both were built by the same prepareFilelist
                // call. A -1 result is only logged, and the loop goes on to the next row.
                int ret = m_Database.deleteRecordingSession(m_RecList.get(i), null);
                if (ret == -1)
                {
                    Log.d(TAG, " fail to delete " + m_RecList.get(i).starttime);
                }
            }
        }

        // Reloads from the database, which rebuilds the rows and resets every check box and the
        // select-all flag.
        prepareFilelist();

        if (m_ProgressDialog.isShowing())
        {
            m_ProgressDialog.dismiss();
        }
        m_ProgressDialog = null;
    }

    private void upload()
    {
        if (m_aCheckBoxState != null && m_aCheckBoxState.length > 0)
        {
            for (int i = 0; i < m_aCheckBoxState.length; i++)
            {
                if (m_aCheckBoxState[i])
                {
                    // Each checked session is written back with wificam set to 4 before the upload
                    // screen is started.
                    m_RecList.get(i).wificam = 4;
                    m_Database.updateRecordingSession(m_RecList.get(i));
                }
            }

            // Starts as soon as the list has rows, even if none are checked, with UploadOverWifi
            // set to false, and this list then closes.
            Intent upload_intent = new Intent(this, AndroidUploadService.class);
            upload_intent.putExtra("UploadOverWifi", false);
            startActivity(upload_intent);

            finish();
        }
    }

    public void editMetadata(int pos)
    {
        Intent metadata_intent = new Intent(this, MetadataEditOnPhone.class);
        metadata_intent.putExtra("Filename", m_FilesNames[pos]);
        // The start time lets MetadataEditOnPhone find the session again, while the file name is
        // only shown there.
        metadata_intent.putExtra("StartTime", m_RecList.get(pos).starttime);
        startActivity(metadata_intent);
    }

    public boolean getCheckBoxStatus(int position)
    {
        // Neither this nor setCheckBoxStatus checks bounds or null, so position must fall within
        // the current list.
        return m_aCheckBoxState[position];
    }

    public void setCheckBoxStatus(int position, boolean bval)
    {
        m_aCheckBoxState[position] = bval;
        // Unchecking any row clears the select-all flag, but checking every row one by one does
        // not set it.
        if(bval == false)
            m_bSelectAll = false;
    }
}
