/*
 * An Activity that lists the recording sessions queued in the recordings database, asks
 * DBUploadServicePro to upload them, and reflects the service's local broadcasts in that list. The
 * first onStart binds the views, registers the receiver, fills the list and then either sends the
 * upload command at once or first enables wifi through ScanWifiConnection, which answers on
 * m_Handler with message 80 (toast, dialog dismissed) or 81 (upload command sent). The receiver
 * matches broadcast filenames against m_FilesNames and moves the same index in m_UploadState to 1
 * when a file is named, 2 when it completes, or 3 when it fails. Those states are exposed through
 * getUploadState.
 */
package com.elvenia.mobileapp.wirelesscam.Pro;

import android.app.ActionBar;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;
import com.elvenia.mobileapp.lib.upload.DBUploadServicePro;
import com.elvenia.mobileapp.lib.upload.Upload;
import com.elvenia.mobileapp.lib.upload.UploadFile;
import com.elvenia.mobileapp.wirelesscam.ScanWifiConnection;
import com.elvenia.mobileapp.wirelesscam.UploadCustomAdapter;

import java.util.ArrayList;
import java.util.Date;

public class WifiUploadService extends Activity {
	private static final String TAG = "WifiUploadServicePro";
	
	private ProgressBar 	m_UploadProgressBar 	= null;
	private ListView 		m_UploadListView 		= null;
	private TextView 		m_UploadTextView 		= null;
	private ArrayAdapter<UploadFile> m_CustomAdapter = null;
	private LayoutInflater 	m_LayoutInflater		= null;
	private Context 				mCtx					= null;
	
	/**
	 * Set from the service's RESPONSE_UPLOAD_WIFICAM reply; cleared when a completion broadcast
	 * resets the screen or when stopUpload runs.
	 */
	public boolean m_bStartUpload 		= false;
	/**
	 * Raised by stopUpload so the next completion broadcast shows "Upload cancelled" instead of a
	 * result based on the status; it is cleared there.
	 */
	private boolean m_bOnCancelUpload 	= false;
	/**
	 * Set in onPause so the following onStart skips view binding, receiver registration and list
	 * loading, which would otherwise register the receiver a second time and query again.
	 */
	private boolean m_bOnPause 			= false;
	
	private boolean m_bPrepareUploading = false;
	private int		m_NumFiles=0;
	/**
	 * Session rows from the database; index i here is the same index i used in m_FilesNames and
	 * m_UploadState.
	 */
	ArrayList<DBRecordingSession>	m_UploadList = null;
	/**
	 * Base names after the last '/'; an entry stays null when its session has no media file or no
	 * recording was found.
	 */
	private String[]	m_FilesNames 		= null;
	private int[]		m_UploadState 		= null;
	private RecordingDatabase 		m_Database		 = null;
	private boolean 				m_bUploadOverWifi= false;
	private boolean 				m_bCheckStatus= false;
	/**
	 * Guards sendUploadCommand so each activity instance sends at most one upload request, even if
	 * message 81 arrives repeatedly.
	 */
	private boolean m_bCommandSent = false;	
	private ProgressDialog m_ProgressDialog = null;
	private ScanWifiConnection m_ScanWifiConnection = null;

	/******************************************************************************************
	 * Receive broadcast messages sent by DBUploadServicePro
	 *****************************************************************************************/
	private BroadcastReceiver onNotice= new BroadcastReceiver() {
		@Override
		public void onReceive(Context mContext, Intent intent) {
			
			// Every broadcast carries a COMMAND_TYPE that selects exactly one of the branches
			// below; unknown commands are ignored.
			String command = intent.getStringExtra(Upload.COMMAND_TYPE);
			if (command.contentEquals(Upload.RESPONSE_UPLOAD_WIFICAM)) {
				m_bStartUpload	= intent.getBooleanExtra(Upload.RESPONSE_UPLOAD_WIFICAM, false);
				if (m_bStartUpload) {
					m_UploadProgressBar.setVisibility(View.VISIBLE);
				}
			} else if (command.contentEquals(Upload.UPLOAD_PROGRESS)) {
				int     progress 			= intent.getIntExtra(Upload.UPLOAD_PROGRESS 	,0);
				boolean rec_upload 			= intent.getBooleanExtra(Upload.REC_UPLOAD_PROGRESS ,false);
				if (!rec_upload) {
					m_UploadProgressBar.setProgress(progress);
				}
			} else if (command.contentEquals(Upload.UPLOAD_FILENAME)) {
				String filename = intent.getStringExtra(Upload.UPLOAD_FILENAME);
				m_UploadTextView.setText(filename);
				// Matching uses contains and stops at the first row still in state 0. For example,
				// a broadcast name of "a.mp4" also matches a row named "cam_a.mp4", so a repeated
				// name advances the next pending row.
				for (int i=0; i<m_FilesNames.length; i++) {
					if (m_FilesNames[i] != null && m_FilesNames[i].contains(filename) && (m_UploadState[i] == 0)) {
						m_UploadState[i] = 1;
						m_CustomAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (command.contentEquals(Upload.UPLOAD_FILENAME_NOT_EXIST)) {
				String filename = intent.getStringExtra(Upload.UPLOAD_FILENAME);
				for (int i=0; i<m_FilesNames.length; i++) {
					// The check >= 0 accepts a row in any state, so a missing file is marked 3
					// even before it was ever reported as started.
					if (m_FilesNames[i] != null && m_FilesNames[i].contains(filename) && (m_UploadState[i] >= 0)) {
						m_UploadState[i] = 3;
						m_CustomAdapter.notifyDataSetChanged();
						break;
					}
				}
				Toast.makeText(WifiUploadService.this, "File " + filename + " doesn't exist.", Toast.LENGTH_LONG).show();
			} else if (command.contentEquals(Upload.UPLOAD_FILE_FAILED)) {
				String filename = intent.getStringExtra(Upload.UPLOAD_FILENAME);
				for (int i=0; i<m_FilesNames.length; i++) {
					// Only rows whose state is above zero (started, completed or already failed)
					// can be marked failed here; a still-pending row is left untouched.
					if (m_FilesNames[i] != null && m_FilesNames[i].contains(filename) && (m_UploadState[i] > 0)) {
						m_UploadState[i] = 3;
						m_CustomAdapter.notifyDataSetChanged();
						break;
					}
				}
				Toast.makeText(WifiUploadService.this, "Failed to upload " + filename, Toast.LENGTH_LONG).show();
			} else if (command.contentEquals(Upload.UPLOAD_FILE_COMPLETED)) {
				String filename = intent.getStringExtra(Upload.UPLOAD_FILENAME);
				for (int i=0; i<m_FilesNames.length; i++) {
					if (m_FilesNames[i] != null && m_FilesNames[i].contains(filename) && (m_UploadState[i] > 0)) {
						m_UploadState[i] = 2;
						m_CustomAdapter.notifyDataSetChanged();
						break;
					}
				}
			} else if (command.contentEquals(Upload.UPLOAD_REGISTER_FILE_FAILED)) {
				String filename = intent.getStringExtra(Upload.UPLOAD_FILENAME);
				for (int i=0; i<m_FilesNames.length; i++) {
					if (m_FilesNames[i] != null && m_FilesNames[i].contains(filename) && (m_UploadState[i] > 0)) {
						m_UploadState[i] = 3;
						m_CustomAdapter.notifyDataSetChanged();
						break;
					}
				}
				Toast.makeText(WifiUploadService.this, "Failed to register " + filename + " on the server", Toast.LENGTH_LONG).show();
			} else if (command.contentEquals(Upload.UPLOAD_COMPLETED)) {
				boolean uploadCompleted 			= intent.getBooleanExtra(Upload.UPLOAD_COMPLETED 	,false);
				int status = intent.getIntExtra(Upload.REC_UPLOAD_RESULT,0);
				if( uploadCompleted) 	{
					boolean rec_upload 			= intent.getBooleanExtra(Upload.REC_UPLOAD_COMPLETED 	,false);
					// Completions flagged REC_UPLOAD_COMPLETED are ignored; only the other kind
					// resets the progress bar, text and list.
					if (!rec_upload) {
						
						m_UploadProgressBar.setProgress(0);
						m_UploadProgressBar.setVisibility(View.INVISIBLE);
						m_bStartUpload = false;
	
						m_UploadListView.setEnabled(true);
						
						m_UploadTextView.setText("");
						
						m_UploadList.clear();
						// The list is reloaded only when the service reports a non-negative
						// RESPONSE_READ_DB value; otherwise m_UploadList stays empty while the old
						// adapter is still shown.
						int num = 	intent.getIntExtra(Upload.RESPONSE_READ_DB	,-1);
						if( num >= 0) {
							updateFileList();						
						}
						// The cancel flag takes precedence over the status. Only REC_UPLOAD_OK
						// closes the screen, through closeApp.
						if (m_bOnCancelUpload) {
							Toast.makeText(WifiUploadService.this, "Upload cancelled", Toast.LENGTH_SHORT).show();
							m_bOnCancelUpload = false;
						} else if (status == Upload.REC_UPLOAD_OK) {
							Toast.makeText(WifiUploadService.this, "Upload completed", Toast.LENGTH_SHORT).show();
							closeApp();
						} else if (status == Upload.REC_UPLOAD_CONNECTION_FAILED) {
							Toast.makeText(WifiUploadService.this, "Upload cancelled. Connection to server failed.", Toast.LENGTH_LONG).show();
						} else {
							Toast.makeText(WifiUploadService.this, "Upload failed.", Toast.LENGTH_SHORT).show();
						}
					}
				} else {
					Toast.makeText(WifiUploadService.this, "Upload failed.", Toast.LENGTH_SHORT).show();
				}			
			} 
		} 
	};
	private Handler m_Handler	= new Handler() {
		@Override
		public void handleMessage(Message msg){
			// mCtx is nulled in onDestroy, so messages delivered after destruction are dropped
			// before they can touch views or dialogs.
			if(mCtx == null) return;
			switch (msg.what) { 
				case 80:
					Toast.makeText(WifiUploadService.this, "Wifi is not available.", Toast.LENGTH_SHORT).show();
					if (m_ProgressDialog != null) {
						if (m_ProgressDialog.isShowing()) {
							m_ProgressDialog.dismiss();
						}
						m_ProgressDialog = null;
					}
					break;
				case 81:
					Toast.makeText(WifiUploadService.this, "Connect to wifi ... ready to upload", Toast.LENGTH_SHORT).show();
					if (m_ProgressDialog != null) {
						if (m_ProgressDialog.isShowing()) {
							m_ProgressDialog.dismiss();
						}
						m_ProgressDialog = null;
					}
					sendUploadCommand();
					break;
				default:
					break;
			}
		}
	};
/*
==============================================================================================	
* 																Activity lifecycle events
==============================================================================================	
*/
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_upload);
		ActionBar actionBar = getActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		m_bOnCancelUpload = false;
		
		Intent intent = this.getIntent();
		if( intent != null) {
			// UploadStatusCheck forces the wifi path below, whatever the UploadOverWifi extra
			// says.
			m_bCheckStatus 		= intent.getBooleanExtra("UploadStatusCheck",false);
			m_bUploadOverWifi 	= intent.getBooleanExtra("UploadOverWifi",false);
		}
		
		if (m_bCheckStatus) {
			m_bUploadOverWifi = true;
		}
		// Assigned last; m_Handler treats a non-null mCtx as a sign that the activity is still
		// alive.
		mCtx = getApplicationContext();
	}
    @Override
    public void onPause(){
    	m_bOnPause = true;
    	super.onPause();
    }
    
	@Override
	public void onDestroy() {
		mCtx = null;
		if (m_Handler != null) {
			m_Handler.removeCallbacksAndMessages(null);
		}
		// Stores "NONE" under lastActivity; commit writes the value synchronously before teardown
		// continues.
		SharedPreferences.Editor editor = getSharedPreferences("last_activity", MODE_PRIVATE).edit();
		editor.putString("lastActivity", "NONE");
		editor.commit();
		// Pairs with the registration made on the first onStart.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(onNotice);
		if (m_Database != null) {
			m_Database.closeDatabase();
		}
		super.onDestroy();
	}

    @Override
    public void onStart() {
       super.onStart();

       // Returning from a pause keeps the existing views and receiver and only repeats the wifi
       // check when this run uses wifi.
       if (m_bOnPause) {
    	   m_bOnPause = false;
		   if (m_bUploadOverWifi) {
			   checkWifiInternet();
		   }	   
       } else {
			m_UploadProgressBar = (ProgressBar)	findViewById(R.id.WifiUploadProgBar);
			m_UploadListView    = (ListView)    findViewById(R.id.WifiUploadFileView);
			m_UploadTextView    = (TextView)    findViewById(R.id.WifiUploadText);
			m_LayoutInflater	= (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (m_UploadListView != null) {
				m_UploadListView.setPadding(10, 10, 10, 10);
			}
	        
			//create filter to register with local broadcast manager for upload notifications from the upload service
			IntentFilter intentFilter = new IntentFilter(DBUploadServicePro.ACTION);
			LocalBroadcastManager.getInstance(this).registerReceiver(onNotice, intentFilter);
	
			//open the recordings database
			m_Database = new RecordingDatabase(this);
			// updateFileList returns false when there are no sessions or building the list threw,
			// and in either case the screen closes.
			if (updateFileList()) {			
				//start the background upload process
				if (m_bUploadOverWifi) {
					//check the wifi connection first, the upload starts once it is ready
					checkWifiInternet();
				} else {
					sendUploadCommand();
				}
			} else {
				//go back to main screen
				finish();
			}
       }
    }	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.upload_menu, menu);
		return true;
	}
    
    private void queryUploadfilesFromDB() {
    	// Replaces m_UploadList with whatever the database returns for the argument 1.
    	m_UploadList = m_Database.getRecordingSessionList(1);
    }
        
    public void cancelUpload() {
    	Intent intent = new Intent(this, DBUploadServicePro.class);
    	intent.putExtra(Upload.COMMAND_TYPE, Upload.REQUEST_UPLOAD_CANCEL);
    	startService(intent);
    }
    
    private void closeApp() {
		// If a scan handler is registered, it is sent message 600 before the activity finishes.
		Handler h = ApplicationObserver.getInstance().getWifiCamScanHandler();
		if (h != null) {
			Message msg = h.obtainMessage(600);
			h.sendMessage(msg);
		}
		finish();			 		
    }
    
    private void checkWifiInternet() {
		// A new ScanWifiConnection is created on every call and reports back to m_Handler.
		m_ScanWifiConnection = new ScanWifiConnection(this, m_Handler);
		m_ScanWifiConnection.enableWifi();
		// A dialog is shown only when none is visible, so repeated checks do not stack dialogs.
		// Its cancelable flag lets the user dismiss it with back.
		if (m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
	    	m_ProgressDialog  = ProgressDialog.show(this, "", "Check WiFi connection ...", true);
	    	m_ProgressDialog.setCancelable(true);
		}
    }
    
    public boolean updateFileList() {
    	boolean ret = false;
		// The previous adapter is emptied and dropped before the query, so a failed rebuild leaves
		// the list view still pointing at that emptied adapter.
		if (m_CustomAdapter != null) {
			m_CustomAdapter.clear();
			m_CustomAdapter = null;
		}
    	queryUploadfilesFromDB();
		try {
			// A null session list throws here; the catch turns it into a toast and a false return.
			m_NumFiles = m_UploadList.size();

			if (m_NumFiles > 0) {
				m_FilesNames 	= new String[m_NumFiles];
				m_UploadState	= new int[m_NumFiles];
				int i=0;
				DBRecordingSession	session = null;
				DBRecording	rec = null;
				
				ArrayList<UploadFile> adapterList = new ArrayList<UploadFile>();
				UploadFile entry = null;	
				
				for (i=0; i<m_NumFiles; i++) {
					session	= m_UploadList.get(i);
					if (session != null) {
						if (!session.mediafiles.isEmpty()) {
							rec = m_Database.getRecordingByIndex(session.mediafiles);
							if (rec != null) {
								String filename = rec.filename;
								
								entry = new UploadFile();
								
								// Sizes use decimal units with integer division. For example,
								// 2,500,000 bytes gives 2500 KB, which is above 1000, so it
								// becomes "2 MB"; 800,000 bytes gives "800 KB".
								long sizeKBytes = rec.filesize/1000;
								if (sizeKBytes > 1000) {
									sizeKBytes = sizeKBytes/1000;
									entry.size = sizeKBytes + " MB";
								} else {
									entry.size = sizeKBytes + " KB";								
								}
								entry.type = rec.mediaType;
								// Media type 2 gets an empty duration; every other type gets one
								// computed from its start and end times.
								if (rec.mediaType == 2) { 
									entry.duration = "";
								} else {
									// Elapsed whole seconds. For example, a start of 10:00:00 and
									// an end of 11:02:05 gives 3725, so seconds is 5, minutes is
									// (3720/60)%60 = 2, and hours is 1, which formats as
									// "01:02:05".
									long duration = (MviewConstant.g_DateFormater.parse(rec.endtime).getTime() - MviewConstant.g_DateFormater.parse(rec.starttime).getTime())/1000;
						            int seconds = (int) duration % 60 ;
						            int minutes =(int) (((duration-seconds)/60) % 60);
						            int hours = (int) (duration/3600);

						            entry.duration = String.format("%02d:%02d:%02d", hours,minutes,seconds);
								}
								Date fileDate = MviewConstant.g_DateFormater.parse(rec.starttime);
								entry.startTime = MviewConstant.NOVATEK_DATE_FORMAT.format(fileDate);
								adapterList.add(entry);
							
								if (filename != null) {
									// lastIndexOf returns -1 when there is no '/', so the whole
									// name is kept.
									int idx = filename.lastIndexOf("/");
									m_FilesNames[i] = filename.substring(idx+1);									
								}
							}
						}
					}
				}
				m_CustomAdapter = new UploadCustomAdapter(this, 1, R.layout.upload_filelistview, adapterList);
				m_UploadListView.setAdapter(m_CustomAdapter);

				ret = true;
			} else {
				Toast.makeText(this, "No videos to upload.", Toast.LENGTH_SHORT).show();
			}
		} catch(Exception e) {
			Toast.makeText(this, "Updating of file list failed.", Toast.LENGTH_SHORT).show();
		}
		return ret;		
    }
    
	@Override
	public void onStop() {
		// The wifi dialog is cancelled when the activity stops; the next wifi check after a pause
		// creates a new one.
		if (m_ProgressDialog != null) {
			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.cancel();
			}
		}
		m_ProgressDialog = null;
		super.onStop();
	}

	@Override
	public void onBackPressed() {
		// Back only finishes the activity; unlike stopUpload, it sends no cancel request to the
		// service.
		stopActivity();
	}

	public void stopActivity() {
        finish();
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		// The action bar's up button behaves like back.
		case android.R.id.home:
			stopActivity();
			break;
		default:
			break;
		}
		return true;
	}

	private void sendUploadCommand() {
   		if (!m_bCommandSent) {
	    	Intent intent = new Intent(this, DBUploadServicePro.class);
	    	intent.putExtra(Upload.COMMAND_TYPE, Upload.REQUEST_UPLOAD_WIFICAM);
	    	startService(intent);
	    	m_bCommandSent	= true;
	    }
	}
	
    public void stopUpload() {
		// The flag is set before the cancel request and finish so that any completion broadcast
		// handled in the meantime reports a cancellation.
		m_bOnCancelUpload = true;
		m_bStartUpload = false;
    	cancelUpload();
		finish();
    }
	
    public void continueUpload() {
    	// Finishes without contacting the service.
    	finish();
    }
    
    public int getUploadState(int pos) {
    	// pos must lie within the arrays built by the last successful updateFileList; no bounds
    	// check is made here.
    	return m_UploadState[pos];
    }
}
