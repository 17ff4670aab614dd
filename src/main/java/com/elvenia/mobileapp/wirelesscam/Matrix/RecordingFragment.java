/*
 * Lists the recordings stored on a wireless camera and lets the user play, download, delete or
 * queue them for upload. A shared preference picks the camera controller, which is asked for its
 * firmware version; every reply comes back through one Handler whose message codes drive a small
 * state machine kept in m_UploadState. Download and upload both fill m_ProcessingQueue from the
 * checked rows and drain it one file per completion message through processQueue. When an upload
 * queue is empty, the file list is queried again and handleUploadIfNeeded either powers the camera
 * off (Wi-Fi upload) or opens the upload screen (mobile upload). In the Wi-Fi case, a
 * camera-offline message starts a Wi-Fi scan, and its result opens the upload screen or the
 * check-Wi-Fi dialog.
 */
package com.elvenia.mobileapp.wirelesscam.Matrix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.OncallBodycam;
import com.elvenia.mobileapp.lib.NovatekConstant;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteControl;
import com.elvenia.mobileapp.lib.externalcam.ICameraControl;
import com.elvenia.mobileapp.lib.externalcam.NFile;
import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;
import com.elvenia.mobileapp.lib.upload.DBMetadata;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;
import com.elvenia.mobileapp.lib.upload.MetadataManager;
import com.elvenia.mobileapp.viewer.SnapshotSingleView;
import com.elvenia.mobileapp.wirelesscam.CheckWifiDialog;
import com.elvenia.mobileapp.wirelesscam.CustomAdapter;
import com.elvenia.mobileapp.wirelesscam.MetadataEditFirecam;
import com.elvenia.mobileapp.wirelesscam.ScanWifiConnection;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;

public class RecordingFragment extends AppCompatActivity implements View.OnClickListener {
	
	private final static String TAG = "RecordingFragment";
	
	private Button m_SelectAllButton = null;
	private ImageButton m_Delete = null;
	private ListView m_FileListView = null;
	private Button m_UploadButton = null;
	private Button m_DownloadButton = null;
	private ProgressDialog m_ProgressDialog = null;
	private String[] m_FilesNames = null;
	private CustomAdapter m_CustomAdapter = null;
	private ICameraControl mCameraControl = null;
	private boolean m_bSelectAll = false;
	/**
	 * Current phase of the transfer flow; processQueue and several handler cases branch on it, and
	 * editMetadata only works while it is NONE.
	 */
	public NovatekConstant.FileHandleState m_UploadState = NovatekConstant.FileHandleState.NONE;
    /**
     * One checked flag per row of the last received file list, indexed like the controller's list;
     * stays null until a non-empty list arrives, so download, upload and select-all do nothing
     * before then.
     */
    private boolean[] m_aCheckBoxState = null;
	/**
	 * File whose download is in flight; the download-result cases use it to write the database
	 * entry or to name the file in the failure toast.
	 */
	private NFile m_ProcessingFile = null;
	/**
	 * Files still to be downloaded, taken from index 0 by processQueue.
	 */
	private ArrayList<NFile> m_ProcessingQueue =  new ArrayList<NFile>();
    private RecordingDatabase m_Database = null;
    /**
     * Set once the upload screen has been started, so handleUploadIfNeeded and startUploadPage
     * open it at most once.
     */
    private boolean m_bStartUploadPage = false;
    /**
     * Chosen upload network: true leads to powering off the camera and scanning Wi-Fi, false to
     * opening the upload screen as soon as the queue is drained.
     */
    private boolean m_bUploadOverWifi = true;
    /**
     * Name of a snapshot being downloaded for viewing; while non-null, a finished download opens
     * the viewer and an empty queue only clears it.
     */
    private String m_sSnapshotPlayback = null;
    private String m_sIPAddress, m_sMACId = "";
    private Timer m_ScanWifiTimer = null;
    private ScanWifiConnection m_ScanWifiConnection;
    /**
     * True between onPause and onResume; keeps the check-Wi-Fi dialog from being shown while the
     * activity is not in the foreground.
     */
    private boolean m_bOnStopping = false;
    /**
     * Set by beforeFinish, so a Wi-Fi scan stop or error arriving afterwards also finishes the
     * activity.
     */
    private boolean m_bBeforeFinish = false;
    /**
     * Total bytes of the queued files, set by calculateStorageSpace, and bytes received so far;
     * their ratio drives the progress bar.
     */
    private long m_lTotalDownloadBytes = 0, m_lDownloadBytes = 0;
    /**
     * Application context, nulled first in onDestroy; the handler drops every message once it is
     * null.
     */
    private Context mCtx;
    public static final int WIFI_NOT_CONNECTED = 8;

    /**
     * Runs on the main thread and receives the result codes posted by the camera controller and
     * the Wi-Fi scanner; each case moves the flow one step.
     */
    private final Handler m_Handler = new Handler() {
		public void handleMessage(Message msg) {
            if( mCtx == null) {
                return;
            }
			switch( msg.what) {
			case 142: // refresh file list
				mCameraControl.getFileList();
				break;
			case 131: // file downloaded
				// In an upload, the file is recorded in the database and, on success, deleted from
				// the camera; the delete result (127 or 126) then advances the queue, so
				// processQueue is called here only when the write fails.
				if(m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD)
                {
                    // add in database
                    if( !writeDownloadFileInDB(m_ProcessingFile))
                        processQueue();
                    break;
                }

                // play snapshot
                if(m_sSnapshotPlayback != null)
                {
                    Intent viewing_intent = new Intent(RecordingFragment.this, SnapshotSingleView.class);
                    // The viewer gets the local path under the recording directory where the
                    // snapshot was saved.
                    viewing_intent.putExtra("SnapshotPath", "/sdcard/mviewRecording//" + m_sSnapshotPlayback);
                    startActivity(viewing_intent);

                    // processQueue either starts the next queued file or, with an empty queue,
                    // clears m_sSnapshotPlayback and returns without re-querying the list.
                    processQueue();
                    break;
                }
                Toast.makeText(RecordingFragment.this, "File downloaded in /sdcard/mviewRecording/", Toast.LENGTH_LONG).show();
                processQueue();
				break;
			case 130: // download failed
				// Only a failure that has a processing file set advances the queue; otherwise the
				// snapshot marker is cleared and nothing else runs.
				if( m_ProcessingFile != null) {
					Toast.makeText(RecordingFragment.this, "Can't download file " + m_ProcessingFile.name, Toast.LENGTH_LONG).show();
					processQueue();
				}
				else
					m_sSnapshotPlayback = null;
				break;
			case 134: // download progress
				// arg1 carries the bytes of this chunk; with a total of 2,000,000 and 500,000
				// received, 500,000*100/2,000,000 gives 25. Multiplying in long before dividing
				// keeps the percentage exact, and the total > 0 check avoids dividing by zero
				// after a failed storage check reset it.
				int numByte = msg.arg1;
				if (m_ProgressDialog != null && m_lTotalDownloadBytes > 0) {
					m_lDownloadBytes += numByte;
					int progress = (int) (m_lDownloadBytes*100/m_lTotalDownloadBytes);
					m_ProgressDialog.setProgress(progress);
				}
				break;
			case 127: // delete succeeded
                // Delete results continue the queue only during an upload, where the delete
                // follows a successful database write; a delete started from the delete button
                // leaves the queue alone.
                if(m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD)
                    processQueue();
                break;
			case 126: // delete failed
				Toast.makeText(RecordingFragment.this, "Can't delete files.", Toast.LENGTH_LONG).show();
                if(m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD)
                    processQueue();
                break;
			case 124: // file list received
				// Both list results go through prepareFilelist, which also resumes a pending
				// upload.
				prepareFilelist( true);
				break;
			case 125: // file list query failed
				prepareFilelist( false);
				break;
			// These codes rerun the connect sequence; 917 first stops recording on the camera.
			case 915:
			case 916:
				startConnectToCamera();
				break;
			case 917:
				mCameraControl.stopRecord();
				startConnectToCamera();
				break;
            case 81: // wifi connected
                startUploadPage();
                break;
            case 80: // wifi not connected
                // The dialog is dropped, not only dismissed, so the next step that needs one
                // builds a new one.
                if(m_ProgressDialog != null) {
                    if (m_ProgressDialog.isShowing())
                        m_ProgressDialog.dismiss();
                    m_ProgressDialog = null;
                }
                Toast.makeText(RecordingFragment.this, "Wifi connection is not available to upload", Toast.LENGTH_LONG).show();
                // The dialog is a fragment transaction, so it is only attempted while the activity
                // is resumed.
                if(!m_bOnStopping)
                    showCheckWifiDialog();
                break;
            case 122: // wifi scan stopped
            case 123: // wifi scan error
                // The activity closes on a scan stop or error only when the user has already asked
                // to leave.
                if( m_bBeforeFinish)
                    finish();
                break;
            case 904: // camera unreachable
            case 905:
                Toast.makeText(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG).show();
                // During a Wi-Fi upload an unreachable camera leads into enabling phone Wi-Fi and
                // scanning; in every other state the activity closes.
                if(m_UploadState == NovatekConstant.FileHandleState.UPLOADING && m_bUploadOverWifi) {
                    Toast.makeText(RecordingFragment.this, "Connecting to Wi-Fi to upload.", Toast.LENGTH_LONG).show();
                    enableWifi();
                }
                else
                    beforeFinish();
                break;
			}
		}
	};

	static {
		// Enables vector drawables loaded from resources in compat widgets; the static block runs
		// once, before any instance is created.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cam_filelist);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("File List");

        Window win = getWindow();
        if (Build.VERSION.SDK_INT >= 21)
            win.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));

		Intent intent = getIntent();
		if (intent != null) {
			m_sIPAddress = intent.getStringExtra("CamIPAddress");
            m_sMACId = intent.getStringExtra("CamMACAddress");
            Log.d(TAG, "onCreate files fragment " + m_sMACId + " " + m_sIPAddress);
            // The preference checked by OncallBodycam.isMatrixCamera selects the Diamante or the
            // Novatek controller, both addressed by the IP from the intent.
            if(OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext())))
                mCameraControl = new DiamanteControl(m_sIPAddress);
            else
                mCameraControl = new NovatekControl(m_sIPAddress);

			// The handler must be registered before startConnectToCamera, because every controller
			// reply arrives through it.
			mCameraControl.setHandler( m_Handler, getApplicationContext(), false);
			if( mCameraControl != null)
				startConnectToCamera();
		}
		
		m_FileListView = (ListView) findViewById(R.id.WifiFileView);

		if (m_FileListView != null) {
			m_FileListView.setPadding(10, 10, 10, 10);
		}
		
		m_UploadButton = (Button) findViewById(R.id.WifiUploadButton);
		m_DownloadButton = (Button) findViewById(R.id.WifiDownloadButton);
		// All buttons share this activity as listener; onClick dispatches on the view id.
		m_UploadButton.setOnClickListener(this);
		m_DownloadButton.setOnClickListener(this);

		m_SelectAllButton = (Button) findViewById(R.id.select_all);
		m_SelectAllButton.setOnClickListener(this);

		m_Delete = (ImageButton) findViewById(R.id.delete);
		m_Delete.setOnClickListener(this);

        SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(this);
        Utils.openRecordingDir();
        // Stays open for the activity's lifetime and is closed in onDestroy.
        m_Database = new RecordingDatabase(this);

        // Unless tethering is skipped, the upload button is hidden when mobile data is off.
        if( !sharedPreferences.getBoolean("wificam_skip_tether_pref", false)) {
            if(!ApplicationObserver.getInstance().checkMobileConnection(getApplicationContext())){
                Toast.makeText(this,
                        "Internet connection over mobile is off. You won't be able to upload files to server.",
                        Toast.LENGTH_LONG).show();
                if(m_UploadButton != null)
                    m_UploadButton.setVisibility(View.INVISIBLE);
            }
        }
        mCtx = getApplicationContext(); // to verify context and pass away from handle messages
	}

    public void onResume() {
        // Cleared on resume so the check-Wi-Fi dialog may be shown again.
        m_bOnStopping = false;
        super.onResume();
    }

    public void onPause() {
        m_bOnStopping = true;
        super.onPause();
    }

    public void onDestroy() {
        // mCtx is nulled and queued messages removed first, so no handler case runs against the
        // controller, dialog or database released below.
        mCtx = null;
        if( m_Handler != null)
            m_Handler.removeCallbacksAndMessages(null);
        mCameraControl = null;
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing())
            m_ProgressDialog.dismiss();
        m_ProgressDialog = null;
        if(m_Database != null)
            m_Database.closeDatabase();
        if( m_CustomAdapter != null) {
            m_CustomAdapter.clear();
            m_CustomAdapter = null;
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed(){
        beforeFinish();
    }

    /**
     * Marks the activity as closing, ends any Wi-Fi scan, calls finish and then drops pending
     * handler messages; the back key and the home arrow both come here.
     */
    private void beforeFinish(){
        m_bBeforeFinish = true;

        if(m_ScanWifiConnection != null) {
            m_ScanWifiConnection.endScanning(false);
            m_ScanWifiConnection = null;
        }

        finish();
        if( m_Handler != null)
            m_Handler.removeCallbacksAndMessages(null);
    }

	/**
	 * On success rebuilds the file names, adapter and checkbox array from the controller's list;
	 * on failure only shows a toast. Both paths call handleUploadIfNeeded, so an upload continues
	 * after the post-upload query whether or not that query succeeds.
	 */
	private void prepareFilelist(boolean succeed) {
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
        }

        if( !succeed) {
            Toast.makeText(RecordingFragment.this, "Fail to query files from camera.", Toast.LENGTH_LONG).show();
            handleUploadIfNeeded();
        }
		else {
            m_bSelectAll = false;
            // Any previous adapter, flags and names are dropped before the new list is read.
            ArrayList<NFile> list = mCameraControl.fileList();

            if (m_CustomAdapter != null)
                m_CustomAdapter = null;
            if (m_aCheckBoxState != null)
                m_aCheckBoxState = null;
            if (m_FilesNames != null)
                m_FilesNames = null;

            int m_NumFiles = list.size();
            if (m_NumFiles > 0) {
                m_FilesNames = new String[m_NumFiles];
                for (int i = 0; i < m_NumFiles; i++) {
                    String name = list.get(i).name;
                    Log.d(TAG, " ================== " + i + " " + name);
                    if (name != null) {
                        // Only the part after the last backslash is kept: "A\B\FILE.MP4" gives
                        // "FILE.MP4", and a name with no backslash gives -1 + 1 = 0, keeping the
                        // whole name.
                        int idx = name.lastIndexOf("\\");
                        m_FilesNames[i] = name.substring(idx + 1);
                    }
                }
                m_CustomAdapter = new CustomAdapter(4, this, R.layout.custom_listview, list);
                m_FileListView.setAdapter(m_CustomAdapter);
                // A fresh all-false array sized to the list, so every refresh clears previous
                // selections.
                m_aCheckBoxState = new boolean[m_NumFiles];
			}
            else
                m_FileListView.setAdapter(m_CustomAdapter);

            handleUploadIfNeeded();
        }
	}
	
	/**
	 * Snapshots are downloaded and shown by the viewer when message 131 arrives; video and audio
	 * are streamed over RTSP from the camera. Only the JPG test ignores case, and the ".MP" test
	 * also matches ".MP4" names.
	 */
	public void startPlayback(int position) {
		
		if( m_FilesNames[position].toUpperCase().contains(".JPG")) {
            mCameraControl.downloadFile( position, true);
            // The name is kept so the download-complete case knows to open the viewer.
            m_sSnapshotPlayback = m_FilesNames[position];
        }
        else if (m_FilesNames[position].contains(".MP4") ||
                m_FilesNames[position].contains(".WAV") ||
                m_FilesNames[position].contains(".MP")) {
			String fileAddress = mCameraControl.getFilePath(position);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			// The URL is the camera IP followed directly by the path from getFilePath, with no
			// separator added.
			intent.setDataAndType(Uri.parse("rtsp://" + m_sIPAddress + fileAddress), "video/mp4");
			try {
				startActivity(intent);
			} catch( ActivityNotFoundException e) {
				e.printStackTrace();
				new AlertDialog.Builder(this)
						.setTitle("Warning")
						.setMessage("You don't have any compatible video player installed in your device. Please install one (such as RTSP player) first.")
						.setPositiveButton("OK", null).show();
			}
		}
		else
			Log.d( TAG, " Error: file type is not supported to playback " + m_FilesNames[position]);
	}
	
	public void downloadFile(int position) {
        // Downloads the row by position; the result arrives as message 131 or 130.
        mCameraControl.downloadFile( position, true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

    /**
     * The home arrow leaves through beforeFinish, like the back key.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
		case android.R.id.home:
			beforeFinish();
			break;
		case R.id.WifiDeleteButton:
			handleDelete();
			break;
		case R.id.WificamSelectAll:
			handleSelectAll();
			break;
		}
		return true;
	}

	/**
	 * With select-all on, the camera's delete-all is used; otherwise the per-row flags are passed
	 * so the controller deletes the checked rows. The result arrives as message 127 or 126.
	 */
	private void handleDelete() {
		if (m_bSelectAll == true)
			mCameraControl.deleteAllFiles();
		else
			mCameraControl.deleteFile(m_aCheckBoxState);
	}

	/**
	 * Toggles select-all and applies it to every row; does nothing before a non-empty list has
	 * arrived.
	 */
	private void handleSelectAll() {
		if( m_aCheckBoxState != null) {
            if (m_bSelectAll == true)
                m_bSelectAll = false;
            else
                m_bSelectAll = true;

            for (int i = 0; i < m_aCheckBoxState.length; i++)
                m_aCheckBoxState[i] = m_bSelectAll;

            m_CustomAdapter.notifyDataSetChanged();
        }
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
            case R.id.WifiDownloadButton:
                // The queue is rebuilt in list order from the checked rows; getFile(i) matches
                // because the flag array is sized from the same list.
                m_ProcessingQueue.clear();

                if( m_aCheckBoxState != null) {
                    for (int i = 0; i < m_aCheckBoxState.length; i++)
                        if (m_aCheckBoxState[i])
                            m_ProcessingQueue.add(mCameraControl.getFile(i));

                    // Also sets m_lTotalDownloadBytes, which feeds the dialog text and the
                    // progress percentage. With nothing checked the total is 0, and processQueue
                    // goes straight to its empty-queue branch.
                    if( calculateStorageSpace( false)) {
                        m_UploadState = NovatekConstant.FileHandleState.DOWNLOADING_TO_PHONE;

                        // A dialog that is already showing is reused, so its message is not
                        // updated.
                        if(m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
                            m_lDownloadBytes = 0;

                            // Units are decimal: 2,500,000 bytes gives 2500 kB, which is over
                            // 1000, so the label becomes "(2.5 MB)"; 800,000 bytes stays "(800
                            // kB)".
                            int downloadkbyte = (int)(m_lTotalDownloadBytes / 1000);
                            String downloadAmount = "(" + Integer.toString(downloadkbyte) + " kB)";
                            if(downloadkbyte > 1000){
                                double downloadMByte = downloadkbyte/1000.0;
                                DecimalFormat df = new DecimalFormat("####.#");
                                downloadAmount = "(" + df.format(downloadMByte) + " MB)";
                            }

                            m_ProgressDialog = new ProgressDialog(this);
                            m_ProgressDialog.setMessage("Download to phone " + downloadAmount);
                            m_ProgressDialog.setMax(100);
                            m_ProgressDialog.setIndeterminate(false);
                            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            m_ProgressDialog.setCancelable(false);
                            m_ProgressDialog.show();
                        }
                        // Starts the first download; the handler chains the rest.
                        processQueue();
                    }
                    else {
                        m_ProcessingQueue.clear();
                        Toast.makeText(this, "Storage space is not enough to download files to phone.", Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case R.id.WifiUploadButton:
                m_ProcessingQueue.clear();

                if( m_aCheckBoxState != null) {
                    for (int i = 0; i < m_aCheckBoxState.length; i++)
                        if (m_aCheckBoxState[i])
                            m_ProcessingQueue.add(mCameraControl.getFile(i));

                    // An empty selection only shows a toast; no dialog or download starts.
                    if (m_ProcessingQueue.size() > 0) {
                        // Upload space is checked in app storage, download space in general
                        // internal storage.
                        if (calculateStorageSpace( true)) {
                            // When tethering is skipped, upload over mobile without asking
                            SharedPreferences sharedPreferences = PreferenceManager
                                    .getDefaultSharedPreferences(getApplicationContext());
                            if(sharedPreferences.getBoolean("wificam_skip_tether_pref", false)) {
                                m_bUploadOverWifi = false;
                                upload();
                            } else {
                                // Each dialog button records the chosen network before calling
                                // upload.
                                onCreateUploadConnectionDialog().show();
                            }
                        } else {
                            m_ProcessingQueue.clear();
                            Toast.makeText(this, "Storage space is not enough to sync chosen files to phone.", Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                        Toast.makeText(this, "No file is chosen for upload.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.delete:
                handleDelete();
                break;
            case R.id.select_all:
                handleSelectAll();
                break;
        }
	}

	/**
	 * Shows a cancelable spinner unless a dialog is already showing, then asks the controller for
	 * its firmware version; replies return through m_Handler.
	 */
	private void startConnectToCamera() {
		if(m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
            m_ProgressDialog = ProgressDialog.show(RecordingFragment.this, "", "Query files from camera ...", true);
            m_ProgressDialog.setCancelable(true);
        }
		mCameraControl.getFirmwareVersion();
	}
	
    /**
     * Pops the head of the queue and downloads it by path, passing true for a download to the
     * phone and false for an upload. With an empty queue, a snapshot download just ends; otherwise
     * the list is re-queried and the finished phase is closed.
     */
    public void processQueue() {
        if (m_ProcessingQueue.size() > 0) {
            m_ProcessingFile = m_ProcessingQueue.remove(0);
            if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_PHONE)
                mCameraControl.downloadFile(m_ProcessingFile.path, true);
            else if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD)
                mCameraControl.downloadFile(m_ProcessingFile.path, false);
        }
        else {
            Log.d(TAG, "processQueue end " + m_UploadState);

            if(m_sSnapshotPlayback != null) {
                m_sSnapshotPlayback = null;
                return;
            }

            // The list reply reaches prepareFilelist, which calls handleUploadIfNeeded once the
            // state below is UPLOADING.
            mCameraControl.getFileList();
            m_bSelectAll = false;

            // download completed
            if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_PHONE) {
                // After downloads to the phone, every checkbox is cleared and the state returns to
                // NONE.
                if( m_aCheckBoxState != null) {
                    for (int i = 0; i < m_aCheckBoxState.length; i++)
                        m_aCheckBoxState[i] = false;

                    m_CustomAdapter.notifyDataSetChanged();
                    m_ProcessingFile = null;
                    m_UploadState = NovatekConstant.FileHandleState.NONE;

                    if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
                        m_ProgressDialog.dismiss();
                }
            } else if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD) {
                Log.d(TAG, "UploadState " + m_UploadState);
                // UPLOADING is what handleUploadIfNeeded waits for when the re-queried list
                // arrives.
                m_UploadState = NovatekConstant.FileHandleState.UPLOADING;
                m_ProcessingFile = null;

                if (m_ProgressDialog != null && m_ProgressDialog.isShowing())
                    m_ProgressDialog.dismiss();

                Log.d(TAG, "UploadState " + m_UploadState);
                Toast.makeText(RecordingFragment.this, "Preparing for upload.", Toast.LENGTH_LONG).show();
            }
        }
    }

	/**
	 * Sums the sizes of the queued files and fails when the total reaches the free space. For
	 * example, 3,000,000 + 2,000,000 = 5,000,000 against 4,000,000 free returns false and resets
	 * the total to 0.
	 */
	private boolean calculateStorageSpace(boolean toAppMemory) {
        long freeSpace;
        if(toAppMemory)
            freeSpace = Utils.getAppFreeMemorySpace(getApplicationContext());
        else
            freeSpace = Utils.getAvailableInternalMemorySize();

		m_lTotalDownloadBytes = 0;
		for(int i = 0; 	i < m_ProcessingQueue.size(); i++)
			m_lTotalDownloadBytes += m_ProcessingQueue.get(i).size;

		boolean storageOK = true;
		if( m_lTotalDownloadBytes >= freeSpace) {
			m_lTotalDownloadBytes = 0;
			storageOK = false;
		}

		return storageOK;
	}



	/**
	 * Stores a downloaded file as a recording plus a session that points at it, and asks the
	 * camera to delete the file only after both inserts succeed. It returns false for a null file
	 * or any failed insert, and the caller then advances the queue itself.
	 */
	private boolean writeDownloadFileInDB(NFile downloadedFile) {
		if( downloadedFile != null) {
			DBRecording rec = new DBRecording();
			rec.filename = downloadedFile.name;
			rec.filesize = downloadedFile.size;
			rec.fragemented = 1;
			rec.fragementfiles = downloadedFile.name;
			rec.starttime = downloadedFile.createtime;
			// media type: 0 video, 1 audio, 2 picture
			if( downloadedFile.name.contains(".JPG"))
				rec.mediaType = 2;
			if( downloadedFile.name.contains(".WAV")) {
				rec.mediaType = 1;
				rec.endtime = downloadedFile.stoptime;
			}
			if( downloadedFile.name.contains(".MP4")) {
				rec.mediaType = 0;
				rec.endtime = downloadedFile.stoptime;
			}
            // Metadata is looked up by creation time, the same StartTime value editMetadata passes
            // to the editor.
            DBMetadata metadata = MetadataManager.getInstance().getMetadata(downloadedFile.createtime);
			
			// Stays -1 in the session when no metadata exists for this file.
			int m_id = -1;
			if( metadata != null) {
				m_id = (int)m_Database.addMetadata(metadata);
				rec.metadata = m_id;
			}
			long idx = m_Database.addRecording(rec);
			Log.d( TAG, " Add media in DB id: " + idx + " with name " + rec.fragementfiles + " metadataId " + m_id + " len:" + rec.filesize);

			if( idx != -1) {
				DBRecordingSession session = new DBRecordingSession();
				session.wificam = 4;
				session.MACId = m_sMACId;
				session.size = downloadedFile.size;
				session.starttime = downloadedFile.createtime;
				session.duration = 0;					
				// The session lists its single recording id as text.
				session.mediafiles = Long.toString(idx);
				session.metadataId = m_id;

				if(m_Database.addRecordingSession(session) != -1) {
					// write in db is successful, delete the file from camera
					mCameraControl.deleteFile( downloadedFile.path);
					return true;
				}
			}
		}

		return false;
	}

    // Called after querying the camera's files.
    // If files are waiting to upload, power off the camera (upload over Wi-Fi)
    // or start the upload activity (upload over mobile).
    private void handleUploadIfNeeded() {

        Log.d(TAG, "handleUpload Needed " + m_UploadState);
        // Does nothing unless an upload queue has just been drained.
        if( m_UploadState == NovatekConstant.FileHandleState.UPLOADING) {
            if( m_bUploadOverWifi) {
                Toast.makeText(RecordingFragment.this, "Disconnect and power off camera", Toast.LENGTH_LONG).show();
                // No upload screen is opened here; the camera going offline (904/905) then leads
                // to enableWifi and the scan result.
                mCameraControl.setPowerMode(4);
            } else if( !m_bStartUploadPage) {
                Intent upload_intent = new Intent(RecordingFragment.this, WifiUploadService.class);
                upload_intent.putExtra("UploadOverWifi", m_bUploadOverWifi);
                startActivity(upload_intent);

                // Set before finish so no other path starts the screen a second time.
                m_bStartUploadPage = true;
                finish();
            }
        }
    }

    /**
     * The scanner reports through m_Handler: 81 connected, 80 not connected, 122 or 123 for a
     * stopped or failed scan.
     */
    public void enableWifi() {
        m_ScanWifiConnection = new ScanWifiConnection(this, m_Handler);
        m_ScanWifiConnection.enableWifi();

        if(m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
            m_ProgressDialog = ProgressDialog.show(this, "", "Scanning WiFi ...", true);
            m_ProgressDialog.setCancelable(true);
        }
    }

    /**
     * DOWNLOADING_TO_UPLOAD makes processQueue download with false and makes message 131 write
     * each file to the database. The dialog setup matches the download path, with a different
     * label.
     */
    private void upload() {
        m_UploadState = NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD;

        if(m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
            m_lDownloadBytes = 0;
            int downloadkbyte = (int)(m_lTotalDownloadBytes / 1000);
            String downloadAmount = "(" + Integer.toString(downloadkbyte) + " kB)";
            if(downloadkbyte > 1000){
                double downloadMByte = downloadkbyte/1000.0;
                DecimalFormat df = new DecimalFormat("####.#");
                downloadAmount = "(" + df.format(downloadMByte) + " MB)";
            }

            m_ProgressDialog = new ProgressDialog(this);
            m_ProgressDialog.setMessage("Sync with phone " + downloadAmount);
            m_ProgressDialog.setMax(100);
            m_ProgressDialog.setIndeterminate(false);
            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            m_ProgressDialog.setCancelable(false);
            m_ProgressDialog.show();
        }
        processQueue();
    }

    /**
     * The network choice must be stored before upload starts, because handleUploadIfNeeded
     * branches on it after the queue drains.
     */
    public Dialog onCreateUploadConnectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Choose network to upload")
                .setMessage("Select Wifi to move Files to Device and upload over wifi. \n Select Mobile to upload now using Mobile Network")
                .setPositiveButton("WiFi", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        m_bUploadOverWifi = true;
                        upload();
                    }
                })
                .setNegativeButton("Mobile", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        m_bUploadOverWifi = false;
                        upload();
                    }
                });

        return builder.create();
    }

    public void editMetadata(int pos) {
        // Editing is allowed only while no transfer is running.
        if(m_UploadState == NovatekConstant.FileHandleState.NONE) {
            NFile file = mCameraControl.getFile(pos);
            Intent metadata_intent = new Intent(RecordingFragment.this, MetadataEditFirecam.class);
            metadata_intent.putExtra("Filename", file.name);
            metadata_intent.putExtra("StartTime", file.createtime);
            metadata_intent.putExtra("MACId", m_sMACId);
            startActivity(metadata_intent);
        }
    }
    /**
     * Reached when the Wi-Fi scan reports a connection; closes any scan dialog before opening the
     * upload screen at most once.
     */
    public void startUploadPage() {
        if(m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }

        if( !m_bStartUploadPage) {
            Intent upload_intent = new Intent(RecordingFragment.this, WifiUploadService.class);
            upload_intent.putExtra("UploadOverWifi", m_bUploadOverWifi);
            startActivity(upload_intent);

            m_bStartUploadPage = true;
            finish();
        }
    }

    /**
     * Removes any earlier dialog with the same tag so only one is shown; it cannot be dismissed by
     * back or an outside tap.
     */
    private void showCheckWifiDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CheckWifiDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        CheckWifiDialog checkWifiDlg = CheckWifiDialog.newInstanceWithDetails(4);
        checkWifiDlg.setCancelable(false);
        checkWifiDlg.show(ft, "CheckWifiDialogFragment");
    }

    /** using for CustomAdapter **/
    public boolean getCheckBoxStatus(int pos){
        // Called by the adapter; the array is null until a non-empty list arrives, and pos must be
        // within its length.
        return m_aCheckBoxState[pos];
    }
    public void setCheckBoxStatus( int pos, boolean bChecked) {
        m_aCheckBoxState[pos] = bChecked;
        // Unchecking a row turns select-all off, so delete then uses the per-row flags instead of
        // deleteAllFiles.
        if(!bChecked)
            m_bSelectAll = false;
    }
    /**
     * Lets the adapter read the current transfer phase.
     */
    public NovatekConstant.FileHandleState getUploadStatus() { return m_UploadState; }
}
