/*
 * Lists the files stored on a wireless camera and lets the user select them with check boxes, then
 * either downloads them to phone storage or copies them into app storage, records them in the
 * recording database and hands off to an upload screen. onCreate picks a camera controller from a
 * preference and asks it for the file list. Every camera and Wi-Fi result arrives as a message on
 * m_Handler, which rebuilds the list or moves the transfer along. The download and upload buttons
 * fill m_ProcessingQueue from the checked positions. processQueue then takes one file per
 * completion message until the queue is empty. The shared m_UploadState decides which branch each
 * step takes.
 */
package com.elvenia.mobileapp.wirelesscam.Firecam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.OncallBodycam;
import com.elvenia.mobileapp.lib.MviewConstant;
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
import com.elvenia.mobileapp.wirelesscam.ExoPlayback;
import com.elvenia.mobileapp.wirelesscam.MetadataEditFirecam;
import com.elvenia.mobileapp.wirelesscam.ScanWifiConnection;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;

public class RecordingFragment extends AppCompatActivity implements View.OnClickListener {
	static {
		// Lets support-library widgets inflate vector drawables from resources; it sits in a
		// static block so it runs before any view of this class is inflated.
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	private final static String TAG = "FileFragmentFirecam";
	private String m_sIPAddress;

	// UI variables.
	private ListView m_FileListView = null;
	private Button m_UploadButton = null, m_DownloadButton = null;
	private ProgressDialog m_ProgressDialog = null;
	private Context mCtx;

	// Data variables.
	private String m_FilesNames[] = null;
	/**
	 * Rebuilt by prepareFilelist on every list refresh; it is null while the camera reports no
	 * files.
	 */
	private CustomAdapter m_CustomAdapter = null;
	private ICameraControl mCameraControl = null;
	private boolean m_bSelectAll = false;
	public NovatekConstant.FileHandleState m_UploadState = NovatekConstant.FileHandleState.NONE;
	/**
	 * One entry per file-list position, read and written by the adapter through getCheckBoxStatus
	 * and setCheckBoxStatus; a list refresh replaces it, so earlier selections are dropped.
	 */
	private boolean[] m_aCheckBoxState = null; // Flag array to check the
	// position of check box.

	private NFile m_ProcessingFile = null;
	/**
	 * Files still waiting to be downloaded; processQueue removes from the front, so files are
	 * handled in list order.
	 */
	private ArrayList<NFile> m_ProcessingQueue = new ArrayList<NFile>();
	private RecordingDatabase m_Database = null;
	private boolean m_bStartUploadPage = false;
	private boolean m_bUploadOverWifi = true;
	private String m_sSnapshotPlayback = null;
	private String m_sMACId = "";

	private ScanWifiConnection m_ScanWifiConnection;
	private Timer m_ScanWifiTimer = null;

	// Constants
	public static final int WIFI_NOT_CONNECTED = 8;

	// Variables use to track downloading process.
	private boolean m_bOnStopping = false, m_bBeforeFinish = false;
	/**
	 * Total is the summed size of the queued files and is set by calculateStorageSpace; the
	 * running count is reset when a progress dialog is created and grows with each progress
	 * message.
	 */
	private long m_lTotalDownloadBytes = 0, m_lDownloadBytes = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.cam_filelist);
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setTitle("File List");

		Intent intent = getIntent();
		if (intent != null) {
			m_sIPAddress = intent.getStringExtra("CamIPAddress");
			m_sMACId = intent.getStringExtra("CamMACAddress");

			SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
			if (OncallBodycam.isMatrixCamera(settings)) {
				mCameraControl = new DiamanteControl(m_sIPAddress);
			} else {
				mCameraControl = new NovatekControl(m_sIPAddress);
			}

			// From here on, results from the camera controller come back only as messages to
			// m_Handler, so the list is built asynchronously after startConnectToCamera returns.
			mCameraControl.setHandler(m_Handler, getApplicationContext(), false);

			if (mCameraControl != null) {
				startConnectToCamera();
			}
		}

		/* Initialize UI variables. */
		m_FileListView = (ListView) findViewById(R.id.WifiFileView);
		if (m_FileListView != null) {
			m_FileListView.setPadding(10, 10, 10, 10);
		}
		m_UploadButton = (Button) findViewById(R.id.WifiUploadButton);
		m_DownloadButton = (Button) findViewById(R.id.WifiDownloadButton);
		m_UploadButton.setOnClickListener(this);
		m_DownloadButton.setOnClickListener(this);

		/* Open database manager. */
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		Utils.openRecordingDir();
		m_Database = new RecordingDatabase(this);

		// With the skip-tether preference set, the mobile-connection check is skipped entirely;
		// otherwise, with no mobile connection, the upload button is hidden rather than disabled.
		if (sharedPreferences.getBoolean("wificam_skip_tether_pref", false)) {

		} else if (!ApplicationObserver.getInstance().checkMobileConnection(getApplicationContext())) {
			Toast.makeText(this,
					"Internet connection over mobile is off. You won't be able to upload files to server.",
					Toast.LENGTH_LONG).show();
			if (m_UploadButton != null) {
				m_UploadButton.setVisibility(View.INVISIBLE);
			}
		}

		mCtx = getApplicationContext();
	}

	@Override
	public void onResume() {
		// Cleared here and set in onPause so m_Handler does not try to show a dialog fragment
		// while the activity is not in the foreground.
		m_bOnStopping = false;
		super.onResume();
	}

	@Override
	public void onPause() {
		m_bOnStopping = true;
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// m_Handler ignores every message once this is null, so late camera replies after
		// destruction are dropped instead of touching released views.
		mCtx = null;
		if (m_Handler != null) {
			m_Handler.removeCallbacksAndMessages(null);
		}
		mCameraControl = null;
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
		}
		m_ProgressDialog = null;
		if (m_Database != null) {
			m_Database.closeDatabase();
		}
		if (m_CustomAdapter != null) {
			m_CustomAdapter.clear();
			m_CustomAdapter = null;
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		beforeFinish();
	}

	private void beforeFinish() {
		// Lets the handler's cases 122 and 123 call finish again if such a message still arrives
		// while the activity is closing.
		m_bBeforeFinish = true;

		if (m_ScanWifiConnection != null) {
			m_ScanWifiConnection.endScanning(false);
			m_ScanWifiConnection = null;
		}

		finish();

		// Messages already queued are removed after finish so pending camera replies do not
		// restart work on a closing activity.
		if (m_Handler != null) {
			m_Handler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Called with the list-query result; on failure or success it still ends in
	 * handleUploadIfNeeded, because the list refresh after an upload copy is what advances the
	 * upload flow.
	 */
	private void prepareFilelist(boolean succeed) {

		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
		}

		if (!succeed) {
			Toast.makeText(this, "Fail to query files from camera.", Toast.LENGTH_LONG).show();
			handleUploadIfNeeded();
			return;
		}

		m_bSelectAll = false;
		int m_NumFiles = 0;
		ArrayList<NFile> list = mCameraControl.fileList();

		if (m_CustomAdapter != null) {
			m_CustomAdapter = null;
		}
		if (m_aCheckBoxState != null) {
			m_aCheckBoxState = null;
		}
		if (m_FilesNames != null) {
			m_FilesNames = null;
		}

		m_NumFiles = list.size();
		if (m_NumFiles > 0) {
			m_FilesNames = new String[m_NumFiles];
			for (int i = 0; i < m_NumFiles; i++) {
				String name = list.get(i).name;
				if (name != null) {
					// Keeps only the part after the last backslash, so "DIR\CLIP.MP4" shows as
					// "CLIP.MP4"; with no backslash lastIndexOf gives -1 and substring(0) keeps
					// the whole name, and a null name leaves its slot null.
					int idx = name.lastIndexOf("\\");
					m_FilesNames[i] = name.substring(idx + 1);
				}
			}
			m_CustomAdapter = new CustomAdapter(2, this, R.layout.custom_listview, list);
			m_FileListView.setAdapter(m_CustomAdapter);
			m_aCheckBoxState = new boolean[m_NumFiles];
		} else {
			// m_CustomAdapter was just nulled, so an empty camera clears the list view.
			m_FileListView.setAdapter(m_CustomAdapter);
		}

		handleUploadIfNeeded();
	}

	public void startPlayback(int position) {

		// The type checks are case-sensitive substring matches. A JPG is downloaded first and its
		// name remembered so that handler case 131 opens the viewer. MP4 and WAV are streamed
		// straight from the camera over HTTP.
		if (m_FilesNames[position].contains(".JPG")) {
			mCameraControl.downloadFile(position, true);
			m_sSnapshotPlayback = m_FilesNames[position];
		} else if (m_FilesNames[position].contains(".MP4") || m_FilesNames[position].contains(".WAV")) {
			String fileAddress = mCameraControl.getFilePath(position);
			Intent playbackIntent = new Intent(this, ExoPlayback.class)
					.setData(Uri.parse("http://" + m_sIPAddress + fileAddress)).putExtra("content_id", "")
					.putExtra("content_type", 3).putExtra("provider", "");
			startActivity(playbackIntent);
		} else {
			// file type is not supported for playback
		}
	}

	public void downloadFile(int position) {
		mCameraControl.downloadFile(position, true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wificam_filelist_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			beforeFinish();
			break;
		case R.id.WifiDeleteButton:
			if (m_bSelectAll) {
				// With select-all on, every file on the camera is deleted; otherwise the whole
				// check box array is passed so the controller deletes the checked positions.
				mCameraControl.deleteAllFiles();
			} else {
				mCameraControl.deleteFile(m_aCheckBoxState);
			}
			break;
		case R.id.WificamSelectAll:
			if (m_aCheckBoxState != null) {
				if (m_bSelectAll) {
					m_bSelectAll = false;
				} else {
					m_bSelectAll = true;
				}

				// Toggles all boxes together; the adapter is notified so the visible check boxes
				// redraw.
				for (int i = 0; i < m_aCheckBoxState.length; i++) {
					m_aCheckBoxState[i] = m_bSelectAll;
				}

				m_CustomAdapter.notifyDataSetChanged();
			}
			break;
		}

		return true;
	}

	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
		case R.id.WifiDownloadButton: {
			// The queue is rebuilt from the current check boxes each time. An empty selection
			// still passes the space check whenever free space is positive, so processQueue goes
			// straight to its empty-queue branch.
			m_ProcessingQueue.clear();
			if (m_aCheckBoxState != null) {
				for (int i = 0; i < m_aCheckBoxState.length; i++) {
					if (m_aCheckBoxState[i]) {
						m_ProcessingQueue.add(mCameraControl.getFile(i));
					}
				}

				if (calculateStorageSpace(false)) {
					m_UploadState = NovatekConstant.FileHandleState.DOWNLOADING_TO_PHONE;
					// A progress dialog that is already showing is reused, so its byte counter is
					// not reset mid-transfer.
					if (m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
						m_lDownloadBytes = 0;
						int downloadkbyte = (int) (m_lTotalDownloadBytes / 1000);
						String downloadAmount = "(" + Integer.toString(downloadkbyte) + " kB)";

						// For example, 2,500,000 bytes gives 2500 kB, which is over 1000, so the
						// text becomes "(2.5 MB)"; 800,000 bytes stays "(800 kB)".
						if (downloadkbyte > 1000) {
							DecimalFormat df = new DecimalFormat("####.#");
							double dDownload = downloadkbyte / 1000.0;
							downloadAmount = "(" + df.format(dDownload) + " MB)";
						}

						m_ProgressDialog = new ProgressDialog(this);
						m_ProgressDialog.setMessage("Download to phone " + downloadAmount);
						m_ProgressDialog.setMax(100);
						m_ProgressDialog.setIndeterminate(false);
						m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
						m_ProgressDialog.setCancelable(false);
						m_ProgressDialog.show();
					}

					processQueue();
				} else {
					m_ProcessingQueue.clear();
					Toast.makeText(this, "Storage space is not enough to download files to phone.", Toast.LENGTH_LONG)
							.show();
				}
			}
			break;
		}

		case R.id.WifiUploadButton: {
			m_ProcessingQueue.clear();
			if (m_aCheckBoxState != null) {

				for (int i = 0; i < m_aCheckBoxState.length; i++) {
					if (m_aCheckBoxState[i]) {
						m_ProcessingQueue.add(mCameraControl.getFile(i));
					}
				}

				if (m_ProcessingQueue.size() > 0) {
					// Upload copies are checked against app storage, while plain downloads in the
					// download branch are checked against internal storage.
					if (calculateStorageSpace(true)) {
						SharedPreferences sharedPref = PreferenceManager
								.getDefaultSharedPreferences(getApplicationContext());
						// With the skip-tether preference the upload goes over mobile without
						// asking; otherwise the user picks Wi-Fi or Mobile in a dialog, and the
						// choice sets m_bUploadOverWifi before upload runs.
						if (sharedPref.getBoolean("wificam_skip_tether_pref", false)) {
							m_bUploadOverWifi = false;
							upload();
						} else {
							onCreateUploadConnectionDialog().show();
						}
					} else {
						m_ProcessingQueue.clear();
						Toast.makeText(this, "Storage space is not enough to sync chosen files to phone.",
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, "No file is chosen for upload.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		}
		}
	}

	private void startConnectToCamera() {
		// The dialog is cancelable, so the user can dismiss it while the query is still pending.
		if (m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
			m_ProgressDialog = ProgressDialog.show(this, "", "Query files from camera ...", true);
			m_ProgressDialog.setCancelable(true);
		}

		mCameraControl.getFileList();
	}

	/**
	 * Starts the next download; the handler calls it again after each file finishes or fails, so
	 * only one file is in flight at a time. The boolean passed to downloadFile matches the state:
	 * true for a plain download to the phone and false for an upload copy.
	 */
	public void processQueue() {

		if (m_ProcessingQueue.size() > 0) {
			m_ProcessingFile = m_ProcessingQueue.remove(0);
			if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_PHONE) {
				mCameraControl.downloadFile(m_ProcessingFile.path, true);
			} else if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD) {
				mCameraControl.downloadFile(m_ProcessingFile.path, false);
			}
		} else {
			// A finished snapshot-view download only clears the remembered name, with no list
			// refresh and no state change.
			if (m_sSnapshotPlayback != null) {
				m_sSnapshotPlayback = null;
			} else {
				mCameraControl.getFileList();
				m_bSelectAll = false;
				// The check box reset, state reset and dialog dismissal happen only when the check
				// box array exists.
				if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_PHONE) {
					if (m_aCheckBoxState != null) {
						for (int i = 0; i < m_aCheckBoxState.length; i++) {
							m_aCheckBoxState[i] = false;
						}
						m_CustomAdapter.notifyDataSetChanged();
						m_ProcessingFile = null;
						m_UploadState = NovatekConstant.FileHandleState.NONE;

						if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
							m_ProgressDialog.dismiss();
						}
					}
				} else if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD) {
					// Sets UPLOADING so that the list refresh requested above reaches
					// handleUploadIfNeeded and starts the hand-off.
					m_UploadState = NovatekConstant.FileHandleState.UPLOADING;
					m_ProcessingFile = null;

					if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
					}
					Toast.makeText(this, "Preparing for upload.", Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Sums the queued file sizes and approves only when the total is strictly below the free
	 * space. On rejection the total is zeroed, which makes handler case 134 skip progress updates.
	 */
	private boolean calculateStorageSpace(boolean toAppMemory) {
		boolean approve = false;
		long freeSpace = 0;

		if (toAppMemory) {
			freeSpace = Utils.getAppFreeMemorySpace(getApplicationContext());
		} else {
			freeSpace = Utils.getAvailableInternalMemorySize();
		}

		m_lTotalDownloadBytes = 0;
		for (int i = 0; i < m_ProcessingQueue.size(); i++) {
			m_lTotalDownloadBytes += m_ProcessingQueue.get(i).size;
		}

		if (m_lTotalDownloadBytes < freeSpace) {
			approve = true;
		} else {
			m_lTotalDownloadBytes = 0;
		}

		return approve;
	}

	/**
	 * Returns false on a null file, a date parse failure or a database insert failure, and the
	 * caller then moves on with processQueue. On success it asks the camera to delete the file,
	 * and the delete reply (126 or 127) advances the queue instead.
	 */
	private boolean writeDownloadFileInDB(NFile downloadedFile) {
		boolean approve = true;
		if (downloadedFile == null) {
			approve = false;
		} else {
			DBRecording rec = new DBRecording();
			rec.filename = downloadedFile.name;
			rec.filesize = downloadedFile.size;
			rec.fragemented = 1;
			rec.fragementfiles = mCameraControl.getDownloadFragmentList();
			rec.starttime = downloadedFile.createtime;

			// Media types: 0 video, 1 audio, 2 image.
			if (downloadedFile.name.contains(".JPG")) {
				// The three extension checks are independent; a name matching none leaves
				// mediaType at the DBRecording default, and only WAV and MP4 get an end time.
				rec.mediaType = 2;
			}

			if (downloadedFile.name.contains(".WAV")) {
				rec.mediaType = 1;
				rec.endtime = downloadedFile.stoptime;
			}

			if (downloadedFile.name.contains(".MP4")) {
				rec.mediaType = 0;
				rec.endtime = downloadedFile.stoptime;
			}

			/* Add metadata into database if it's enabled. */
			int m_id = -1;
			// Metadata is looked up by the file's creation time; without a match both rec.metadata
			// and the session's metadataId use -1.
			DBMetadata metadata = MetadataManager.getInstance().getMetadata(downloadedFile.createtime);
			if (metadata != null) {
				m_id = (int) m_Database.addMetadata(metadata);
				rec.metadata = m_id;
			}

			// A return of -1 is treated as a failed insert; otherwise the row id is stored as the
			// session's mediafiles text.
			long idx = m_Database.addRecording(rec);

			if (idx != -1) {

				DBRecordingSession session = new DBRecordingSession();
				session.wificam = 2;
				session.MACId = m_sMACId;
				session.size = downloadedFile.size;
				session.starttime = downloadedFile.createtime;
				if (downloadedFile.name.contains(".JPG")) {
					session.duration = 0;
				}

				if (downloadedFile.name.contains(".MP4")) {
					Date edate;
					try {
						edate = MviewConstant.g_DateFormater.parse(downloadedFile.stoptime);
						Date sdate = MviewConstant.g_DateFormater.parse(downloadedFile.createtime);
						// Both times use g_DateFormater, and the millisecond difference is turned
						// into whole seconds, so 90,500 ms is stored as 90.
						long diff = edate.getTime() - sdate.getTime();
						session.duration = diff / (1000);
					} catch (ParseException e) {
						approve = false;
						return approve;
					}
				}
				session.mediafiles = Long.toString(idx);
				session.metadataId = m_id;
				long seq = m_Database.addRecordingSession(session);
				// The camera copy is deleted only after both the recording and the session rows
				// are written.
				if (seq == -1) { // error
					approve = false;
				} else {
					// Approve
					mCameraControl.deleteFile(downloadedFile.path);
				}
			} else {
				approve = false;
			}
		}

		return approve;
	}

	private void handleUploadIfNeeded() {
		// Acts only in the UPLOADING state. Over Wi-Fi it tells the camera to change power mode
		// and waits for the offline message (904/905) to start Wi-Fi. Over mobile it opens the
		// upload screen once and closes this activity.
		if (m_UploadState == NovatekConstant.FileHandleState.UPLOADING) {
			if (m_bUploadOverWifi) {
				Toast.makeText(this, "Disconnect and power off camera", Toast.LENGTH_LONG).show();
				mCameraControl.setPowerMode(4);
			} else {
				if (!m_bStartUploadPage) {
					Intent upload_intent = new Intent(this, WifiUploadService.class);
					upload_intent.putExtra("UploadOverWifi", m_bUploadOverWifi);
					startActivity(upload_intent);
					m_bStartUploadPage = true;
					finish();
				}
			}
		}
	}

	public void enableWifi() {
		// Results come back to m_Handler as messages 80 and 81, which dismiss this progress
		// dialog.
		m_ScanWifiConnection = new ScanWifiConnection(this, m_Handler);
		m_ScanWifiConnection.enableWifi();

		if (m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
			m_ProgressDialog = ProgressDialog.show(this, "", "Scanning WiFi ...", true);
			m_ProgressDialog.setCancelable(true);
		}
	}

	/**
	 * Runs all camera and Wi-Fi callbacks on the main thread, where fields such as m_UploadState
	 * and m_ProcessingQueue are read and changed without locking.
	 */
	private final Handler m_Handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Every message is ignored after onDestroy clears mCtx.
			if (mCtx != null) {
				switch (msg.what) {
				/* File list query succeeded. */
				case 124: {
					prepareFilelist(true);
					break;
				}

				/* File list query failed. */
				case 125: {
					prepareFilelist(false);
					break;
				}

				/* Handle Wi-Fi msg. */
				case 81: {
					/* Dismiss progress dialog. */
					if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
						// Nulling the dialog lets later code build a fresh one instead of reusing
						// a dismissed one.
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					}

					if (!m_bStartUploadPage) {
						Intent upload_intent = new Intent(RecordingFragment.this, WifiUploadService.class);
						upload_intent.putExtra("UploadOverWifi", m_bUploadOverWifi);
						startActivity(upload_intent);
						m_bStartUploadPage = true;
						finish();
					}
					break;
				}

				case 122:
				case 123:
					// Only closes the activity if beforeFinish was already called; otherwise these
					// messages are ignored.
					if (m_bBeforeFinish) {
						finish();
					}
					break;

				/* Wi-Fi is not available. */
				case 80: {
					// Dismiss progress dialog.
					if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
						m_ProgressDialog.dismiss();
						m_ProgressDialog = null;
					}

					Toast.makeText(RecordingFragment.this, "Wifi connection is not available to upload",
							Toast.LENGTH_LONG).show();
					// Skipped while paused, because showing a dialog fragment then is not
					// possible.
					if (!m_bOnStopping) {
						showCheckWifiDialog();
					}
					break;
				}

				/* Handle file message. */
				case 126: {
					Toast.makeText(RecordingFragment.this, "Can't delete files.", Toast.LENGTH_LONG).show();
					// A failed delete still advances an upload copy, so one undeletable file does
					// not stall the queue.
					if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD) {
						processQueue();
					}
					break;
				}
				case 127: {
					if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD) {
						processQueue();
					}
					break;
				}
				case 130: {
					// m_ProcessingFile is set only by processQueue, so null here means the failed
					// download was a single-file request such as a snapshot view.
					if (m_ProcessingFile != null) {
						Toast.makeText(RecordingFragment.this, "Can't download file " + m_ProcessingFile.name,
								Toast.LENGTH_LONG).show();
						processQueue();
					} else {
						m_sSnapshotPlayback = null;
					}
					break;
				}
				case 131: {
					// For an upload copy, a failed database write advances the queue at once; on
					// success the camera delete reply advances it.
					if (m_UploadState == NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD) {
						if (!writeDownloadFileInDB(m_ProcessingFile)) {
							processQueue();
						}
					} else {
						// Opens the viewer on the local copy, then calls processQueue so that its
						// empty-queue branch clears the remembered snapshot name.
						if (m_sSnapshotPlayback != null) {
							Intent viewing_intent = new Intent(RecordingFragment.this, SnapshotSingleView.class);
							viewing_intent.putExtra("SnapshotPath",
									"/sdcard/mviewRecording//" + m_sSnapshotPlayback);
							startActivity(viewing_intent);
							processQueue();
						} else {
							Toast.makeText(RecordingFragment.this, "File downloaded in /sdcard/mviewRecording/",
									Toast.LENGTH_LONG).show();
							processQueue();
						}
					}
					break;
				}
				case 915:
				case 916: {
					// Both messages re-query the file list, showing the query dialog again if none
					// is visible.
					startConnectToCamera();
					break;
				}
				case 917: {
					// Recording is stopped before the file list is queried again.
					mCameraControl.stopRecord();
					startConnectToCamera();
					break;
				}
				/* Download progress in bytes. */
				case 134: {
					int numByte = msg.arg1;
					if (m_ProgressDialog != null) {
						// Skipped when the total is zero, which also avoids a division by zero;
						// for example, 1,250,000 of 5,000,000 bytes gives progress 25.
						if (m_lTotalDownloadBytes > 0) {
							m_lDownloadBytes += numByte;
							int progress = (int) (m_lDownloadBytes * 100 / m_lTotalDownloadBytes);
							m_ProgressDialog.setProgress(progress);
						}
					}
					break;
				}
				/* Camera connection lost. */
				case 904:
				case 905: {
					Toast.makeText(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG).show();
					// Losing the camera during an upload over Wi-Fi is the expected next step
					// after handleUploadIfNeeded changes the power mode, so Wi-Fi is enabled; in
					// every other case the activity closes.
					if (m_UploadState == NovatekConstant.FileHandleState.UPLOADING) {
						if (m_bUploadOverWifi) {
							Toast.makeText(RecordingFragment.this, "Connecting to Wi-Fi to upload.",
									Toast.LENGTH_LONG).show();
							enableWifi();
						} else {
							beforeFinish();
						}
					} else {
						beforeFinish();
					}
					break;
				}

				} // end switch
			}
		}
	};

	/**
	 * Copies the queued files into app storage before the upload screen runs; the byte total shown
	 * was set by the calculateStorageSpace call in onClick.
	 */
	private void upload() {
		m_UploadState = NovatekConstant.FileHandleState.DOWNLOADING_TO_UPLOAD;
		if (m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
			m_lDownloadBytes = 0;
			int downloadkbyte = (int) (m_lTotalDownloadBytes / 1000);

			String downloadAmount = "(" + Integer.toString(downloadkbyte) + " kB)";
			if (downloadkbyte > 1000) {
				DecimalFormat df = new DecimalFormat("####.#");
				double dDownload = downloadkbyte / 1000.0;
				downloadAmount = "(" + df.format(dDownload) + " MB)";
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

	/* Connection Choose dialog. */
	public Dialog onCreateUploadConnectionDialog() {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Each button sets m_bUploadOverWifi before calling upload, and that flag later decides
		// between the power-off and Wi-Fi path and opening the upload screen directly.
		builder.setTitle("Choose network to upload")
				.setMessage(
						"Select Wifi to move Files to Device and upload over wifi. \n Select Mobile to upload now using Mobile Network")
						.setPositiveButton("WiFi", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								m_bUploadOverWifi = true;
								upload();
							}
						}).setNegativeButton("Mobile", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								m_bUploadOverWifi = false;
								upload();
						}
					});
		// Create the AlertDialog object and return it
		return builder.create();
	}

	public void editMetadata(int pos) {
		// Metadata editing is offered only while no download or upload is in progress.
		if (m_UploadState == NovatekConstant.FileHandleState.NONE) {
			NFile file = mCameraControl.getFile(pos);
			Intent metadata_intent = new Intent(this, MetadataEditFirecam.class);
			metadata_intent.putExtra("Filename", file.name);
			metadata_intent.putExtra("StartTime", file.createtime);
			metadata_intent.putExtra("MACId", m_sMACId);
			startActivity(metadata_intent);
		}
	}

	/* Helper Methods. */
	public void startUploadPage() {
		/* Dismiss progress dialog. */
		if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
			m_ProgressDialog.dismiss();
			m_ProgressDialog = null;
		}

		// m_bStartUploadPage keeps the upload screen from being launched more than once by this
		// activity.
		if (!m_bStartUploadPage) {
			Intent upload_intent = new Intent(this, WifiUploadService.class);
			upload_intent.putExtra("UploadOverWifi", m_bUploadOverWifi);
			startActivity(upload_intent);
			m_bStartUploadPage = true;
			finish();
		}
	}

	private void showCheckWifiDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("CheckWifiDialogFragment");
		// Any earlier dialog under the same tag is removed in the same transaction, so only one
		// check-Wi-Fi dialog is shown.
		if (prev != null) {
			ft.remove(prev);
		}

		CheckWifiDialog dialog = CheckWifiDialog.newInstanceWithDetails(2);
		dialog.setCancelable(false);
		dialog.show(ft, "CheckWifiDialogFragment");
	}

	// Public
	public boolean getCheckBoxStatus(int pos) {
		// Requires that prepareFilelist has built the array and that pos is below the number of
		// listed files.
		return m_aCheckBoxState[pos];
	}

	public void setCheckBoxStatus(int pos, boolean value) {
		m_aCheckBoxState[pos] = value;
		// Unchecking any single file turns select-all off, so a later delete removes only the
		// checked files instead of every file.
		if (!value) {
			m_bSelectAll = false;
		}
	}

	public NovatekConstant.FileHandleState getUploadStatus() {
		return m_UploadState;
	}
}
