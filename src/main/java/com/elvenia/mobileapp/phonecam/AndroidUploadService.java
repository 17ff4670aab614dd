/*
 * Activity that lists the recordings queued for upload from the phone, asks DBUploadService to
 * upload them, and mirrors the service's progress on screen. On every onStart it binds the views,
 * re-registers a local receiver for DBUploadService.ACTION, and reloads the list from
 * RecordingDatabase. It then sends the start request, or closes when the list is empty or fails to
 * load. The receiver dispatches on the COMMAND_TYPE extra: it shows progress and file names, and
 * moves per-row states in m_UploadState, which shares its index with m_FilesNames and
 * m_UploadList. On the completion event it shows a result toast and finishes, and the button
 * toggles between cancelling a running upload and resending the start request.
 */
package com.elvenia.mobileapp.phonecam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;
import com.elvenia.mobileapp.lib.upload.DBUploadService;
import com.elvenia.mobileapp.lib.upload.Upload;
import com.elvenia.mobileapp.lib.upload.UploadFile;
import com.elvenia.mobileapp.wirelesscam.UploadCustomAdapter;

import java.util.ArrayList;

public class AndroidUploadService extends  Activity implements View.OnClickListener
{
	private static final String TAG = "AndroidUploadService";
	private Button m_CancelUploadButton = null;
	private ProgressBar m_UploadProgressBar = null;
	private ListView m_UploadListView  = null;
	private TextView m_UploadTextView = null;
	private UploadCustomAdapter m_CustomAdapter = null;
    /**
     * Set from the service's start reply and cleared by stopUpload or on completion, this flag
     * decides whether the button cancels or restarts.
     */
    public  boolean m_bStartUpload = false;
    /**
     * Set by stopUpload so that the completion event shows the cancel message instead of a result
     * message.
     */
    private boolean m_bOnCancelUpload = false;
    /**
     * Set in onPause and cleared again on the next onStart.
     */
    private boolean m_bOnPause = false;
    private int m_NumFiles = 0;
    /**
     * Sessions read from the database, where index i here matches m_FilesNames[i] and
     * m_UploadState[i].
     */
    ArrayList<DBRecordingSession> m_UploadList = null;
    /**
     * Holds the last path segment of each session's video file, or null when the session has no
     * readable video.
     */
    private String []   m_FilesNames = null;
    // per-file state: 0 not uploaded, 1 uploading, 2 uploaded, 3 failed
    private int     [] m_UploadState = null;
    /**
     * Created in onStart only if still null, so it survives repeated starts; it is closed in
     * onDestroy.
     */
    private RecordingDatabase m_Database = null;
 
    @Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upload);
		
	    getActionBar().setDisplayHomeAsUpEnabled(true);
	    // Views are looked up in onStart rather than here, so they are rebound on every restart.
	    m_bOnCancelUpload = false;

	}
    
    @Override
	public void onPause()
    {
		m_bOnPause = true;
		super.onPause();
	}
    
    @Override
	public void onDestroy()
	{
        // The receiver is registered on every onStart, after any earlier registration is removed.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
        super.onDestroy();
        
        // The database is created in onStart, so it stays null if the activity never started.
        if( m_Database != null )
        	m_Database.closeDatabase();
	}
    
    private BroadcastReceiver onNotice = new BroadcastReceiver()
    {
	    @Override
	    public void onReceive(Context context, Intent intent)
	    {
	        // The value of the COMMAND_TYPE extra picks one branch below, and values matching no
	        // branch are ignored.
	        String cmd = intent.getStringExtra(Upload.COMMAND_TYPE);
			if(cmd.contentEquals(Upload.RESPONSE_UPLOAD_ONPHONE))
	        {
                // The reply reuses its command name as the key of the started flag; false clears
                // m_bCommandSent so that the button can send the request again.
                boolean bStarted = intent.getBooleanExtra(Upload.RESPONSE_UPLOAD_ONPHONE, false);
                m_bStartUpload = bStarted;
                if (!bStarted)
                	m_bCommandSent = false;
                if (bStarted)
                	m_UploadProgressBar.setVisibility(View.VISIBLE);
                
                // The button is made clickable in both cases, so the user can then either cancel
                // or retry.
                m_CancelUploadButton.setClickable(true);
            }
			else if(cmd.contentEquals(Upload.UPLOAD_PROGRESS))
	        {
				// Progress falls back to 0 when the extra is missing.
				int progress = intent.getIntExtra(Upload.UPLOAD_PROGRESS, 0);
				boolean bPhoneCam = intent.getBooleanExtra(Upload.REC_UPLOAD_PROGRESS, false);

				// Ignore progress reported for rec uploads
				if (!bPhoneCam)
				{
					m_UploadProgressBar.setProgress(progress);
				}
			}
	        else if (cmd.contentEquals(Upload.UPLOAD_FILENAME))
	        {
	        	String fileName = intent.getStringExtra(Upload.UPLOAD_FILENAME);
	        	if(fileName != null) {
					// Only the part after the last slash is kept, for example 'DCIM/a.mp4' becomes
					// 'a.mp4'; with no slash, lastIndexOf gives -1 and substring(0) keeps the
					// whole name.
					int idx = fileName.lastIndexOf("/");
					fileName = fileName.substring(idx+1);
				}
	        	m_UploadTextView.setText(fileName);
	        	// The first matching row still at state 0 becomes uploading, and rows past 0 are
	        	// passed over so that a repeated name takes the next row. Matching uses contains,
	        	// so 'a.mp4' also matches a stored 'xa.mp4'.
	        	for (int i=0; i<m_FilesNames.length; i++)
				{
	        		if (m_FilesNames[i] != null && m_FilesNames[i].contains(fileName))
					{
						if (m_UploadState[i] == 0)
						{
							m_UploadState[i] = 1;
                            m_CustomAdapter.notifyDataSetChanged();
                            break;
                        }
					}
				}
	        }
			else if (cmd.contentEquals(Upload.UPLOAD_FILENAME_NOT_EXIST))
			{
				String fileName = intent.getStringExtra(Upload.UPLOAD_FILENAME);
				if(fileName != null) {
					int idx = fileName.lastIndexOf("/");
					fileName = fileName.substring(idx+1);
				}
				for (int i=0; i<m_FilesNames.length; i++)
				{
					if (m_FilesNames[i] != null && m_FilesNames[i].contains(fileName))
					{
						// Every state is at least 0, so the first name match is marked failed
						// whatever its state.
						if (m_UploadState[i] >= 0)
						{
							m_UploadState[i] = 3;
                            m_CustomAdapter.notifyDataSetChanged();
                            break;
                        }
					}
				}
				Toast.makeText(AndroidUploadService.this, "File "+fileName+" doesn't exist.", Toast.LENGTH_LONG).show();
			}
	        else if (cmd.contentEquals(Upload.UPLOAD_FILE_FAILED))
	        {
	        	String fileName = intent.getStringExtra(Upload.UPLOAD_FILENAME);
	        	if(fileName != null) {
					int idx = fileName.lastIndexOf("/");
					fileName = fileName.substring(idx+1);
				}
	        	for (int i=0; i<m_FilesNames.length; i++)
				{
	        		if (m_FilesNames[i] != null && m_FilesNames[i].contains(fileName))
					{
						// Only rows that have left state 0 are marked failed, so a row never
						// announced as uploading stays at 0.
						if (m_UploadState[i] > 0)
						{
							m_UploadState[i] = 3;
                            m_CustomAdapter.notifyDataSetChanged();
                            break;
                        }
					}
				}
	        	Toast.makeText(AndroidUploadService.this, "Failed to upload "+fileName, Toast.LENGTH_LONG).show();
	        }
			else if (cmd.contentEquals(Upload.UPLOAD_FILE_COMPLETED))
			{
				// As in the other branches, the name is cut to its last segment before matching.
				String fileName = intent.getStringExtra(Upload.UPLOAD_FILENAME);
				if(fileName != null) {
					int idx = fileName.lastIndexOf("/");
					fileName = fileName.substring(idx+1);
				}
				for (int i = 0; i < m_FilesNames.length; i++)
				{
					if (m_FilesNames[i] != null && m_FilesNames[i].contains(fileName))
					{
						// A row must already have been announced as uploading before it can be
						// marked as uploaded (2).
						if (m_UploadState[i] > 0)
						{
							m_UploadState[i] = 2;
                            m_CustomAdapter.notifyDataSetChanged();
                            break;
                        }
					}
				}
			}
	        else if (cmd.contentEquals(Upload.UPLOAD_REGISTER_FILE_FAILED))
	        {
	        	String fileName = intent.getStringExtra(Upload.UPLOAD_FILENAME);
	        	if(fileName != null) {
					int idx = fileName.lastIndexOf("/");
					fileName = fileName.substring(idx+1);
				}
	        	for (int i=0; i<m_FilesNames.length; i++)
				{
	        		if (m_FilesNames[i] != null && m_FilesNames[i].contains(fileName))
					{
						// A registration failure marks a started row as failed, the same way an
						// upload failure does.
						if (m_UploadState[i] > 0)
						{
							m_UploadState[i] =  3;
                            m_CustomAdapter.notifyDataSetChanged();
                            break;
                        }
					}
				}

	        	Toast.makeText(AndroidUploadService.this, "Failed to register " + fileName + " on the server", Toast.LENGTH_LONG).show();
	        }
	        else if(cmd.contentEquals(Upload.UPLOAD_COMPLETED))
	        {
                // Here the UPLOAD_COMPLETED key holds a flag, and false takes the outer else,
                // which finishes with a failure toast.
                boolean uploadRunning = intent.getBooleanExtra(Upload.UPLOAD_COMPLETED, false);
                // The result falls back to REC_UPLOAD_OK when the service sends none.
                int result = intent.getIntExtra(Upload.REC_UPLOAD_RESULT, Upload.REC_UPLOAD_OK);

                if (uploadRunning)
                {
                    // The screen is reset and closed only when this second flag is false; true
                    // leaves the screen as it is.
                    boolean bStartUpload = intent.getBooleanExtra(Upload.REC_UPLOAD_COMPLETED, false);
                    if (!bStartUpload)
                    {
                        m_UploadProgressBar.setProgress(0);
                        m_UploadProgressBar.setVisibility(View.INVISIBLE);
                        m_bStartUpload = false;
						m_UploadListView.setEnabled(true);
						m_UploadTextView.setText("");
                        
                        // The session list is emptied before an optional reload, and
                        // updateFileList replaces it with a new query.
                        m_UploadList.clear();
                        
                        // A count of -1 (the extra is missing) skips the reload, while 0 or more
                        // rebuilds the list, which toasts 'No videos to upload.' when the query
                        // returns nothing.
                        int uploadNum = intent.getIntExtra(Upload.RESPONSE_READ_DB, -1);
                        if( uploadNum >= 0 )
                        	updateFileList();

                        // A user cancel takes precedence over the result code, and every branch
                        // ends in finish().
                        if (m_bOnCancelUpload)
                        {
                            Toast.makeText(AndroidUploadService.this, "Upload cancelled", Toast.LENGTH_SHORT).show();
                            m_bOnCancelUpload = false;
							m_CancelUploadButton.setClickable(true);

                            finish();
                        }
                        else
                        {
                            // Result codes map to three messages: OK, connection failure, and all
                            // other codes as a plain failure.
                            if (result == Upload.REC_UPLOAD_OK)
                            {
                                Toast.makeText(AndroidUploadService.this, "Upload completed", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                            else if(result == Upload.REC_UPLOAD_CONNECTION_FAILED)
                            {
                                Toast.makeText(AndroidUploadService.this, "Upload cancelled. Connection to server failed.", Toast.LENGTH_LONG).show();
                                finish();
                            }
                            else
                            {
                                Toast.makeText(AndroidUploadService.this, "Upload failed.", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        }
                    }
                }
                else
                {
                    Toast.makeText(AndroidUploadService.this, "Upload failed.", Toast.LENGTH_SHORT).show();
                    finish();
                }
	        }
	    }
    };
    
    /**
     * Guards sendUploadCommand so that repeated onStart calls don't send the start request again.
     */
    private boolean m_bCommandSent = false;
    
    @Override
	public void onStart()
	{
		super.onStart();
		if( m_bOnPause )
		{
			m_bOnPause = false;
		}
		
		m_CancelUploadButton = (Button)findViewById(R.id.UploadButton);
		m_UploadProgressBar = (ProgressBar)findViewById(R.id.UploadProgBar);
		m_UploadListView = (ListView)findViewById(R.id.UploadFileView);
		m_UploadTextView = (TextView)findViewById(R.id.UploadText);
		
		// The click listener is attached only when the list view exists in the layout.
		if (m_UploadListView != null)
		{
			m_UploadListView.setPadding(10, 10, 10, 10);
			m_CancelUploadButton.setOnClickListener(this);
		}
	    
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
		// Only broadcasts with the DBUploadService.ACTION action reach onNotice.
		LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, new IntentFilter(DBUploadService.ACTION));
		
		// initialize database
		if (m_Database == null)
			m_Database = new RecordingDatabase(this);

        // An empty, null or failing list closes the screen without contacting the service;
        // otherwise the start request goes out unless it was already sent.
        if (updateFileList())
        {
			sendUploadCommand();
        }
        else
        {
            finish();
        }
	}
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload_menu, menu);
		return true;
	}

	private void queryUploadfilesFromDB()
	{
        // The list is replaced on every call; a null result fails later inside updateFileList's
        // try block and is reported as a failed update.
        m_UploadList = m_Database.getRecordingSessionList(4);
	}
	
	public void cancelUpload()
	{
		// Cancelling is another command intent to the service, and the screen reacts only when the
		// completion broadcast arrives and checks m_bOnCancelUpload.
		Intent intent = new Intent(this, DBUploadService.class);
		intent.putExtra(Upload.COMMAND_TYPE, Upload.REQUEST_UPLOAD_CANCEL);
		startService(intent);
	}

    public boolean updateFileList()
    {
    	boolean bRetVal = false;
    	
		// The old adapter is dropped first, so a failed rebuild leaves m_CustomAdapter null rather
		// than stale.
		if (m_CustomAdapter != null)
		{
			m_CustomAdapter.clear();
			m_CustomAdapter = null;
		}
		
		queryUploadfilesFromDB();

        try
		{
			// Any exception in this block, such as a null list or an unparsable timestamp, ends in
			// a toast and a false result.
			m_NumFiles = m_UploadList.size();

            if( m_NumFiles > 0 )
            {
            	// The arrays are sized to the whole session list, so skipped sessions keep a null
            	// name and state 0.
            	m_FilesNames = new String[m_NumFiles];
    			m_UploadState = new int[m_NumFiles];
            	
    			ArrayList<UploadFile> uploadFiles = new ArrayList<UploadFile>();
    			for (int i = 0; i < m_NumFiles; i++)
    			{
    				DBRecordingSession session =  m_UploadList.get(i);
                    if( session != null )
                    {
    					if (!session.mediafiles.isEmpty())
						{
							// get video path
							DBRecording video = m_Database.getRecordingByIndex(session.mediafiles);
							if( video != null )
							{
								String fileName = video.filename;
								UploadFile file = new UploadFile();

								// Sizes use decimal units with integer division, so 2,500,000
								// bytes becomes 2500 KB and shows '2 MB', and 900,000 bytes shows
								// '900 KB'. Exactly 1000 KB still shows '1000 KB'.
								long sizeInKBytes = video.filesize / 1000;
								if (sizeInKBytes > 1000)
								{
									file.size = String.valueOf(sizeInKBytes / (long) 1000) + " MB";
								}
								else
								{
									file.size = String.valueOf(sizeInKBytes) + " KB";
								}

								file.type = video.mediaType;
								// Media type 2 shows an empty duration, and other types derive it
								// from the start and end timestamps.
								if (video.mediaType == 2)
								{
									file.duration = "";
								}
								else
								{
									// The duration is whole seconds between end and start; for
									// example 3725 s gives sec 5, min (3720/60)%60 = 2 and hour
									// 3720/3600 = 1, which formats as '01:02:05'.
									long dur = (MviewConstant.g_DateFormater.parse(video.endtime).getTime() - MviewConstant.g_DateFormater.parse(video.starttime).getTime()) / 1000;

									int sec = (int) dur % 60;
									int min = (int) (dur - sec) / 60 % 60;
									int hour = (int) (dur - sec) / 3600;
									file.duration = String.format("%02d:%02d:%02d", hour, min, sec);
								}

								// The start time is parsed again and reformatted into the display
								// format.
								file.startTime = MviewConstant.NOVATEK_DATE_FORMAT.format(MviewConstant.g_DateFormater.parse(video.starttime));

								uploadFiles.add(file);

								// The name is stored at the session's own index so that the
								// broadcast handlers can find its state by name.
								if (fileName != null)
								{
									int idx = fileName.lastIndexOf("/");
									m_FilesNames[i] = fileName.substring(idx + 1);
								}
							}
						}
                    }
    			}
    			
    			m_CustomAdapter = new UploadCustomAdapter(this, 3, R.layout.upload_filelistview, uploadFiles);
    			
    			m_UploadListView.setAdapter(m_CustomAdapter);
    			
    			// The result is true whenever the query returned at least one session, even if
    			// none had a readable video.
    			bRetVal = true;
            }
    		else
    		{
    			Toast.makeText(AndroidUploadService.this, "No videos to upload.", Toast.LENGTH_SHORT).show();
                bRetVal = false;
    		}
		}
		catch (Exception ex)
		{
			Toast.makeText(AndroidUploadService.this, "Updating of file list failed.", Toast.LENGTH_SHORT).show();
			bRetVal = false;
		}
		
		
		return bRetVal;
    }
	
    @Override
	public void onBackPressed()
    {
        // Back only closes the screen and sends no cancel request to the service.
        finish();
    }
    
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = true;
		switch (item.getItemId())
		{
			// The action-bar up arrow, enabled in onCreate, closes the screen in the same way as
			// Back.
			case android.R.id.home:
				finish();
				break;

			default:
				break;
		}
		// Every item is reported as handled, including unknown ids.
		return handled;
	}
	
	private void sendUploadCommand()
	{
		// Sends the start request once; the flag is reset only when the service replies that the
		// upload did not start.
		if (!m_bCommandSent)
		{
			Intent intent = new Intent(this, DBUploadService.class);
			intent.putExtra(Upload.COMMAND_TYPE, Upload.REQUEST_UPLOAD_ONPHONE);
			startService(intent);
			m_bCommandSent = true;
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
			case R.id.UploadButton:
			{
				// While an upload runs, the button cancels it; otherwise it retries the start
				// request, which only goes out if m_bCommandSent was cleared.
				if (m_bStartUpload)
				{
					stopUpload();
				}
				else
				{
					sendUploadCommand();
				}
			}
		}
	}
	
	public void stopUpload()
	{
		// The cancel is flagged before it is sent, so the later completion broadcast shows the
		// cancel message and finishes.
		m_bOnCancelUpload = true;
		m_bStartUpload = false;
		cancelUpload();
	}
}
