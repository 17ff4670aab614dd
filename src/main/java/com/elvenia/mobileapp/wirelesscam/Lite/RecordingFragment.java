/*
 * Lists the files stored on a wireless camera and lets the user select, download, delete or play
 * them back. The camera control is picked from a saved preference, and every answer it sends comes
 * back as a message to m_Handler. Downloads wait in a queue, and each success or failure message
 * starts the next one. The check box array runs in step with the camera's file list, so a file
 * list must arrive before anything can be selected, downloaded or played.
 */
package com.elvenia.mobileapp.wirelesscam.Lite;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.OncallBodycam;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteControl;
import com.elvenia.mobileapp.lib.externalcam.ICameraControl;
import com.elvenia.mobileapp.lib.externalcam.NFile;
import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;
import com.elvenia.mobileapp.viewer.SnapshotSingleView;
import com.elvenia.mobileapp.wirelesscam.CustomAdapter;
import com.elvenia.mobileapp.wirelesscam.ExoPlayback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Timer;

public class RecordingFragment extends Activity implements View.OnClickListener {
	private Context mCtx;


	private static final String TAG = "FileFragmentLite";
	//==============================================================================
	private ListView m_FileListView = null;
	private Button m_DownloadButton = null;
    private ProgressDialog m_ProgressDialog = null;
	/**
	 * Display names, one per entry of the camera's file list at the same index; an entry stays
	 * null where the camera gave no name.
	 */
	private String[] m_FilesNames = null;
	private CustomAdapter m_CustomAdapter = null;
	private ICameraControl mCameraControl = null;
	private boolean m_bSelectAll =  false;
	/**
	 * One selection flag per listed file; it stays null until a non-empty file list has been
	 * loaded.
	 */
	private boolean[] m_aCheckBoxState = null;
	/**
	 * The file now downloading; when it is non-null, a failure message means a queued download
	 * failed rather than a snapshot fetch.
	 */
	private NFile m_ProcessingFile = null;
	/**
	 * Files still to download; processQueue takes them from the head, one per call.
	 */
	private ArrayList<NFile> m_ProcessingQueue = new ArrayList<NFile>();
	private RecordingDatabase m_Database = null;

	/**
	 * Name of a JPG fetched for viewing; while it is set, the download result opens the viewer
	 * instead of refreshing the list.
	 */
	private String m_sSnapshotPlayback = null;
    private String m_sMACId = "";
    private String m_sIPAddress;
    private Timer m_ScanWifiTimer =     null;
	/**
	 * When true, beforeFinish asks the camera to change its pre-record state and waits for its
	 * reply before finishing.
	 */
	private boolean m_bPreRecord = false;
    /**
     * Once set, the replies handled under 122/123 close the activity.
     */
    private boolean m_bBeforeFinish = false;
    /**
     * Sum of the queued file sizes, zeroed when space runs short so that progress updates are
     * skipped.
     */
    private long m_lTotalDownloadBytes = 0;
    private long m_lDownloadBytes = 0;
	//==============================================================================
	/*
    This Handler processes messages received as results of queries or action to camera module.
     */
	private final Handler m_Handler = new Handler() {


        @Override
		 public void handleMessage(Message msg) {
            // mCtx is null until the end of onCreate and again after onDestroy, so messages that
            // arrive then are dropped.
            if(mCtx==null){

                return;
            }
			switch(msg.what) {
                case 102:
				// After finishing, control falls into the progress case and adds msg.arg1 as well.
				finish();
				// falls through to the progress update
//==============================================================================
				case 134:
                    // msg.arg1 holds the number of bytes received
                    if((m_ProgressDialog!=null)&&(m_lTotalDownloadBytes>0)) {
                        m_lDownloadBytes = m_lDownloadBytes+ msg.arg1;
                        // Multiplying before dividing keeps integer division from giving 0, and
                        // long arithmetic avoids overflow; for example 500000 of 2000000 bytes
                        // gives 50.
                        int progress = (int) ((m_lDownloadBytes * 100) / m_lTotalDownloadBytes);
                        m_ProgressDialog.setProgress(progress);
                    }
					break;
//==============================================================================
				case 124:
					prepareFilelist(true);
				break;   
//==============================================================================
				case 125:
					prepareFilelist(false);
				break;                    
//==============================================================================
				case 126:
					Toast.makeText(RecordingFragment.this, "Can't delete files.", Toast.LENGTH_LONG).show();
				break;   				    		
//==============================================================================
				case 904:
				case 905:
				Toast.makeText(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG).show();
                // Going through beforeFinish restores the pre-record state if needed before
                // closing.
                beforeFinish();

				break;
//==============================================================================
                case 915:
                case 916:
			    startConnectToCamera();
			    break;
//==============================================================================
                case 917:
                // Recording is stopped before the file list is requested.
                mCameraControl.stopRecord();
			    startConnectToCamera();
			    break;
//==============================================================================
                case 918:
				m_bPreRecord = true;
			  	// The pre-record flag is stored so it can be reversed on exit, then the recording
			  	// status is requested.
			  	mCameraControl.setPreRecordState(0);
                mCameraControl.getRecordingStatus(0);
			    break;
//==============================================================================
                case 919:
				 m_bPreRecord = false;
                 mCameraControl.getRecordingStatus(0);
			    break;
//==============================================================================
				case 122:
				case 123:

			    if(m_bBeforeFinish){
                    finish();
                }
				break;
//==============================================================================
        case 130:
            // A failed queued download is reported and skipped so the rest of the queue still
            // runs; otherwise it was a snapshot fetch, whose name is cleared so nothing opens.
            if(m_ProcessingFile!=null) {
                Toast.makeText(RecordingFragment.this,
                        "Can't download file " + m_ProcessingFile.name,
                        Toast.LENGTH_LONG).show();
                processQueue();
            } else {
                m_sSnapshotPlayback = null;
            }
            break;
//==============================================================================
        case 131: {
            if (m_sSnapshotPlayback != null) {
                Intent viewing_intent = new Intent(RecordingFragment.this, SnapshotSingleView.class);
                viewing_intent.putExtra("SnapshotPath", "/sdcard/mviewRecording/" + "/" + m_sSnapshotPlayback);
                startActivity(viewing_intent);
                // For a snapshot the queue is normally empty, so this only clears
                // m_sSnapshotPlayback and does not fetch the list again.
                processQueue();
            } else {
                Toast.makeText(RecordingFragment.this,
                        "File downloaded in /sdcard/mviewRecording/",
                        Toast.LENGTH_LONG).show();
                // After each finished download this starts the next one or, once the queue is
                // empty, refreshes the list.
                processQueue();

            }
        }
        break;
			}
        }
    };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
      this.getActionBar().setDisplayHomeAsUpEnabled(true);
    setContentView(R.layout.cam_filelist_lite);
//==============================================================================
      Intent intent = getIntent();
      if(intent!=null) {
          m_sIPAddress = intent.getStringExtra("CamIPAddress");
          m_sMACId = intent.getStringExtra("CamMACAddress");
          SharedPreferences cameraSelection = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
          // The preference picks which camera control talks to the address given in the intent.
          if (OncallBodycam.isMatrixCamera(cameraSelection)) {
              mCameraControl = new DiamanteControl(m_sIPAddress);
          } else {
              mCameraControl = new NovatekControl(m_sIPAddress);
          }
          // Registering the handler routes every asynchronous result to m_Handler, including the
          // reply to the pre-record query below.
          mCameraControl.setHandler(m_Handler,getApplicationContext(),false);
          if(mCameraControl!=null){
              mCameraControl.getPreRecStatus();
          }

      }
//==============================================================================
    m_FileListView = (ListView) findViewById(R.id.WifiFileView);
    if(m_FileListView!=null)  {
        m_FileListView.setPadding(10, 10, 10, 10);
    }
//==============================================================================
    m_DownloadButton  = (Button)findViewById(R.id.WifiDownloadButton);
    m_DownloadButton.setOnClickListener(this);
//==============================================================================
    Utils.openRecordingDir();

    m_Database = new RecordingDatabase(this);
//==============================================================================
    mCtx = getApplicationContext();
  }
  @Override
  public void onResume() {
	  super.onResume();
  }
    @Override
    public void onPause() {
        super.onPause();
    }
  @Override
  public void onDestroy(){
//==============================================================================
    mCtx = null;
      if(m_Handler!=null){
          m_Handler.removeCallbacksAndMessages(null);
      }
      if((m_ProgressDialog!=null)&&m_ProgressDialog.isShowing()){
          m_ProgressDialog.dismiss();
      }
      m_ProgressDialog = null;
      mCameraControl = null;
      if(m_Database!=null){
          m_Database.closeDatabase();
      }
      if(m_CustomAdapter!=null){
          m_CustomAdapter.clear();
          m_CustomAdapter = null;
      }
      super.onDestroy();
  }
    @Override
    public void onBackPressed() {
        beforeFinish();
    }
  private void beforeFinish(){
      // terminate scanning wifi
      m_bBeforeFinish = true;
      if(m_ScanWifiTimer!=null){
          m_ScanWifiTimer.cancel();
          m_ScanWifiTimer =     null;
      }
      if(m_bPreRecord){
          mCameraControl.setPreRecordState(1);
      }else {
          finish();
      }
      if(m_Handler!=null){
          // Only messages already queued are removed, so the camera's later reply still reaches
          // the handler.
          m_Handler.removeCallbacksAndMessages(null);
      }
  }
  /**
   * Rebuilds the list from the camera on success and resets all selection state; on failure it
   * only shows a toast and keeps the old list.
   */
  private void prepareFilelist(boolean bSuccesfull){

      if(m_ProgressDialog!=null){
          if(m_ProgressDialog!=null){
              if (m_ProgressDialog.isShowing()){
                  m_ProgressDialog.dismiss();
              }
          }
      }
//==============================================================================
      if(bSuccesfull){
          m_bSelectAll = false;
          if(m_CustomAdapter!=null){
              m_CustomAdapter = null;
          }
          if(m_aCheckBoxState!=null) {
              m_aCheckBoxState=null;
          }
          if(m_FilesNames!=null) {
              m_FilesNames=null;
          }
//==============================================================================
          ArrayList<NFile> list = mCameraControl.fileList();
          int length = list.size();
          if(length>0){
              m_FilesNames  = new String[length];
              // prepare array of file names
              for(int i = 0;i<length;i++) {
                  String path =  list.get(i).name;
                  if(path==null){
                      continue;
                  }
                  // The camera uses backslash separators; when there is none, lastIndexOf returns
                  // -1 and the whole name is kept, while "A\B\CLIP.MP4" gives "CLIP.MP4".
                  int path_end_pos =   path.lastIndexOf("\\");
                  m_FilesNames[i] = path.substring(path_end_pos+1);
              }
//==============================================================================
              m_CustomAdapter = new CustomAdapter(0,this,R.layout.custom_listview,list);
              m_FileListView.setAdapter(m_CustomAdapter);
              m_aCheckBoxState = new boolean[length];
          } else {
              // The adapter was set to null above, so the list view is emptied and
              // m_aCheckBoxState stays null.
              m_FileListView.setAdapter(m_CustomAdapter);
          }
      } else {
          Toast.makeText(this, "Fail to query files from camera.", Toast.LENGTH_LONG).show(); // alert
      }
  }
  /**
   * A JPG is downloaded and shown when its result message arrives; an MP4 or WAV is streamed over
   * HTTP from the camera; any other name does nothing. Matching is case-sensitive.
   */
  public void startPlayback(int position){
	  if(m_FilesNames[position].contains(".JPG")){
                mCameraControl.downloadFile(position,true);
                m_sSnapshotPlayback = m_FilesNames[position];
//==============================================================================
  }else if(m_FilesNames[position].contains(".MP4")||m_FilesNames[position].contains(".WAV")) {
	      String fileAddress = mCameraControl.getFilePath(position);
          // The stream URL is the camera address followed by the path the control reports for this
          // position.
          Intent playbackIntent = new Intent(this, ExoPlayback.class)
          .setData(Uri.parse("http://" + m_sIPAddress + fileAddress))
          .putExtra("content_id", "")
          .putExtra("content_type", 3)
          .putExtra("provider", "");
          startActivity(playbackIntent);
//==============================================================================
  }else{
      // file type is not supported for playback
  }
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
	getMenuInflater().inflate(R.menu.wificam_filelist_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()){
	  case android.R.id.home: {
          beforeFinish();
          break;
      }
        case R.id.WifiDeleteButton:{
            // With select-all on, every file on the camera is deleted; otherwise the flag array
            // tells the control which indices to delete.
            if(m_bSelectAll){
                mCameraControl.deleteAllFiles();
            }else {
                mCameraControl.deleteFile(m_aCheckBoxState);

            }
        }
        break;
        case R.id.WificamSelectAll:{
            if(m_aCheckBoxState!=null) {
                // Toggles select-all and copies the new value into every flag.
                if (m_bSelectAll) {
                    m_bSelectAll = false;
                } else {
                    m_bSelectAll = true;
                }
                for(int i = 0;i<m_aCheckBoxState.length;i++){
                    m_aCheckBoxState[i] = m_bSelectAll;
                }
                m_CustomAdapter.notifyDataSetChanged();
            }
        }
        break;
        default:
            break;
    }
    return true;
  }
    @Override
    public void onClick(View arg0) {
        switch (arg0.getId()){
            case R.id.WifiDownloadButton:{
                if(m_aCheckBoxState!=null){
                    // fill the queue
                    for(int i = 0;i<m_aCheckBoxState.length;i++){
                        if(m_aCheckBoxState[i]){
                            // Queued by index, so the flags must still line up with the control's
                            // current file list.
                            m_ProcessingQueue.add(mCameraControl.getFile(i));
                        }
                    }
                    // check space
                    if(calculateStorageSpace(false)){
                        m_lDownloadBytes = 0;

                        // Uses 1000-based units; for example 2500000 bytes gives 2500 kB, which is
                        // over 1000 and so becomes "2.5 MB".
                        int downloadkbyte = (int)(m_lTotalDownloadBytes/1000);
                        String  downloadAmount = "("+Integer.toString(downloadkbyte) +" kB)";

                        if(downloadkbyte>1000){
                            DecimalFormat df = new DecimalFormat("####.#");
                            downloadAmount = "("+df.format(downloadkbyte / 1000.)+ " MB)";
                        }
                        // A new dialog is created only when none is showing, so a visible one is
                        // reused.
                        if((m_ProgressDialog==null)||((m_ProgressDialog!=null))&&!m_ProgressDialog.isShowing()){
                            m_ProgressDialog = new ProgressDialog(this);
                            m_ProgressDialog.setMessage("Downloading to phone "+downloadAmount);
                            m_ProgressDialog.setMax(100);
                            m_ProgressDialog.setIndeterminate(false);
                            m_ProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                            m_ProgressDialog.setCancelable(false);
                            m_ProgressDialog.show();
                        }
                   // download files one by one
                        processQueue();
                    } else {
                        Toast.makeText(this, "Storage space is not enough to download files to phone.", Toast.LENGTH_LONG).show();
                        // The queue is cleared so a later download does not include files that
                        // were refused here.
                        m_ProcessingQueue.clear();
                    }

                }
            }

            break;
            default:

                break;
        }
    }
    private void startConnectToCamera(){
        // A new dialog is shown only if none is visible; its result comes back as 124 or 125 and
        // prepareFilelist dismisses it.
        if((m_ProgressDialog==null)||((m_ProgressDialog!=null))&&!m_ProgressDialog.isShowing()){
            m_ProgressDialog = ProgressDialog.show(this, "", "Query files from camera ..." ,true);
            m_ProgressDialog.setCancelable(true);
        }
        mCameraControl.getFileList();
    }
    /**
     * Starts the next queued download; when the queue is empty it either ends a snapshot fetch or
     * refreshes the file list and clears all selections.
     */
    public void processQueue(){
       if(m_ProcessingQueue.size()>0){
        m_ProcessingFile = m_ProcessingQueue.remove(0);
        mCameraControl.downloadFile(m_ProcessingFile.path,true);
       } else {
           if(m_sSnapshotPlayback!=null){
               m_sSnapshotPlayback = null;
           } else {
               mCameraControl.getFileList();
               m_bSelectAll = false;
               if (m_aCheckBoxState != null) {
                   for (int i = 0; i < m_aCheckBoxState.length; i++) {
                       m_aCheckBoxState[i] = false;
                   }
                   // The selection reset, clearing of m_ProcessingFile and dismissal of the dialog
                   // happen only when a flag array exists.
                   m_CustomAdapter.notifyDataSetChanged();
                   m_ProcessingFile = null;

                   if (m_ProgressDialog != null) {
                       if (m_ProgressDialog != null) {
                           if (m_ProgressDialog.isShowing()) {
                               m_ProgressDialog.dismiss();
                           }
                       }
                   }
               }
           }
       }
    }
    /**
     * Adds up the sizes of the queued files and accepts only when the total is strictly less than
     * the free space on the chosen storage.
     */
    private boolean calculateStorageSpace(boolean toAppMemory){
        long freeSpace;
        if(toAppMemory){
            freeSpace = Utils.getAppFreeMemorySpace(getApplicationContext());
        }else {
            freeSpace = Utils.getAvailableInternalMemorySize();
        }
        m_lTotalDownloadBytes = 0;
        for(int i = 0 ;i<m_ProcessingQueue.size();i++){
            NFile nf = m_ProcessingQueue.get(i);
            m_lTotalDownloadBytes+= nf.size;
        }
        if(m_lTotalDownloadBytes<freeSpace){
			return true;
		}else {
			m_lTotalDownloadBytes = 0;
			return false;
		}
    }

    /**
     * Used by the list adapter to read a row's flag; pos must be within the current file list.
     */
    public boolean getCheckBoxStatus(int pos){
        return m_aCheckBoxState[pos];
    }
    public void setCheckBoxStatus(int pos,boolean value){
        m_aCheckBoxState[pos] = value;
        // Clearing any box turns select-all off, so a later delete removes only the checked files
        // and not every file.
        if(!value){
             m_bSelectAll = false;
        }
    }
}
