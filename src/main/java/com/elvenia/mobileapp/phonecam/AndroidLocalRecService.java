/*
 * Shows a live camera preview, records video from it to a local file with MediaRecorder, grabs
 * single preview frames as JPEG snapshots, and registers each result in RecordingDatabase.
 * surfaceCreated sizes the preview and calls startCamera, which runs loadSettings and then
 * setupCamera before the preview starts. The record button leads to startLocalRecording, which
 * calls prepareCamera, initMic, prepareOutput and startMediaRecorder in that order. Stopping goes
 * through stopRecording and a Save/Discard dialog, which either calls writeOnDB or deletes the
 * file. The camera, the recorder and a set of status flags are shared by all of these steps.
 */
package com.elvenia.mobileapp.phonecam;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.preference.PreferenceManager;
import android.text.Html;
import android.view.Display;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.database.RecordingDatabase;
import com.elvenia.mobileapp.lib.ui.VerticalSeekBar;
import com.elvenia.mobileapp.lib.upload.DBRecording;
import com.elvenia.mobileapp.lib.upload.DBRecordingSession;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.List;

/**
 * The activity is itself the listener for preview frames, surface events, clicks, touches, popup
 * menu items and zoom slider changes, so all of these callbacks act on the same fields.
 */
public class AndroidLocalRecService extends Activity implements
		Camera.PreviewCallback, SurfaceHolder.Callback, View.OnClickListener,
		View.OnTouchListener, PopupMenu.OnMenuItemClickListener, SeekBar.OnSeekBarChangeListener {
	private static final String TAG = "AndroidLocalRecService";

	/**
	 * Static so that the static nested QuickStartDialog can read it; the markup is turned into
	 * text by Html.fromHtml.
	 */
	private static String m_StartGuideStr = "<body>" +
			"When you stop the recording you can add further Recording details or just tap <b>OK</b> to skip.<br>"
			+ "A notification will ask you to select 'Would you like to keep the Video?'<br>"
			+ "<b>Discard</b> will delete the recording from your phone<br>"
			+ "<b>Save</b> will save the recording to your phone to upload later<br>"
			+ "</body>";

	private static String m_StartGuideStr1 = "<body>"
			+ "Use this mode if you have no network coverage or want a higher resolution video clip.<br>"
			+ "<b>Record to Phone</b> records a video to your phones memory. Enter details in the popup box "
																					+ "if needed, or skip this by tapping <b>Start</b>"
			+ "</body>";	
	public boolean m_bSurfaceCreated = false;
	public boolean m_bLocalRecordingMode = false;
	/**
	 * Holds one NV21 preview frame; setupCamera allocates it at width*height*3/2 bytes of the
	 * chosen preview size, and onPreviewFrame copies exactly that many bytes into it.
	 */
	public byte[] m_JPEGFrameBuffer = null;

	/**
	 * Defaults only; onCreate overwrites both with the real display size before surfaceCreated
	 * reads the height.
	 */
	private int m_iDisplayWidth = 1280;
	private int m_iDisplayHeight = 800;
	private SurfaceView m_CameraView = null;
	private SurfaceHolder m_SurfaceHolder = null;
	private Button m_LocalRecordingButton = null;
	private Button m_SnapshotButton = null;
	private VerticalSeekBar  m_ZoomSeekBar = null;
	private Button m_PlusButton = null;
	private Button m_MinusButton = null;
		
	private SharedPreferences m_SharedPreferences = null; 
	private int m_iCameraId = 0;
	private int m_iVideoEnc = 2;
	private int m_iAudioEnc = 1;
	private int m_iVideoRes = 0;
	private float m_fVidFramerate = 30.0f;
	private int m_iVidBitrate = 192000;
	private int m_iAudBitrate = 24000;
	private int m_iAudSamplerate = 8000;
	private boolean m_bUseFrontCam = false;
	/**
	 * Set by startRecording before recording starts and cleared when it stops or fails, so a
	 * second tap cannot start a second recorder.
	 */
	private boolean m_bStartLocalRec = false;
	/**
	 * Set in onStop so that a later onStart does not add this activity as a surface callback a
	 * second time; onDestroy clears it.
	 */
	private boolean m_bOnPaused = false;
	private boolean m_bEnableAudio = true;
	
	// camera object instance
	private Camera m_Camera = null;
	/**
	 * Stays at its last value (0 at first) when the camera reports no zoom support, so the slider
	 * then always maps to zoom 0.
	 */
	private int m_iMaxZoomValue = 0;
	
	// Video recording resolution
	private int m_iEncVidWidth = 800;
	private int m_iEncVidHeight = 480;
	
	/**
	 * View sizes are the on-screen SurfaceView size set in surfaceCreated; video sizes below are
	 * the actual preview size, which the JPEG encoder uses as the frame size.
	 */
	private int m_ViewWidth = 800;
	private int m_ViewHeight = 480;
	private int m_VideoWidth = 800;
	private int m_VideoHeight = 480;
	
	// local recording object handle
	private MediaRecorder m_Recorder = null;
	
	// status flags
	private boolean m_bCamSetup = false;
	private boolean m_bInited = false;
	private boolean m_bPrepared = false;
	private boolean m_bIsRecording = false;

	// dialog pop up to ask whether the recording should be saved
	private AlertDialog m_AlertDialog = null;
	/**
	 * Gate that lets only one snapshot be in flight: cleared when a frame is accepted, set again
	 * when JPEGEncodingTask finishes, whether it succeeded or not.
	 */
	private boolean m_bNewSnapshotAble = true;

	/**
	 * Recording in progress or waiting for the Save/Discard choice; saveRecording and
	 * deleteRecording set it back to null.
	 */
	private DBRecording m_CurrentRec = null;
	private DBRecording m_CurrentSnapshot = null;
	private RecordingDatabase m_Database = null;
	private YuvImage m_YUVImage = null;
	
	/**
	 * Makes checkStartQuickGuide run at most once per activity instance, on the first recording
	 * that starts.
	 */
	private boolean m_bShowQuickGuideChecked = false;

	private CountDownTimer m_ZoomTimoutTimer = null;
	private boolean m_bZoomVisible = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
     
        // keep Screen on
        getWindow().addFlags (WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    
        // hide title bar
		requestWindowFeature(Window.FEATURE_NO_TITLE);
			
		// The display size is kept so surfaceCreated can derive a 16:9 preview size from the
		// screen height.
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		
        Point size = new Point();
        Display display = wm.getDefaultDisplay();
        display.getSize(size);
        
        m_iDisplayWidth = size.x;
        m_iDisplayHeight = size.y;
	    
        // set the content view of this activity to the rec main layout
        setContentView(R.layout.localrec_main);
        
        // obtain the references to the main components of the gui
        m_CameraView = (SurfaceView) findViewById(R.id.VideoPreview);
        
        // initialize the start recording button
         m_LocalRecordingButton = (Button) findViewById(R.id.LocalRecordingButton);
         // Both overlay buttons are drawn half transparent so the preview stays visible behind
         // them.
         m_LocalRecordingButton.setOnClickListener(this);
         m_LocalRecordingButton.setAlpha(0.5f);

         m_SnapshotButton = (Button) findViewById(R.id.LocalRecordingSnapshotButton);
         m_SnapshotButton.setOnClickListener(this);
         m_SnapshotButton.setAlpha(0.5f);

         ImageButton RecordingSettingButton = (ImageButton) findViewById(R.id.LocalRecordingSettingsButton);
         RecordingSettingButton.setAlpha(0.5f);

         m_ZoomSeekBar = (VerticalSeekBar)findViewById(R.id.CameraZoomSlider);
         m_ZoomSeekBar.setOnSeekBarChangeListener(this);

         m_PlusButton = (Button)findViewById(R.id.PlusButton);
         m_MinusButton = (Button)findViewById(R.id.MinusButton);
         
         // The zoom slider starts hidden; a touch on the preview shows it for a while.
         setZoomVisible(false);
         
         Utils.openRecordingDir();
         m_Database = new RecordingDatabase(this);
    }

	@Override
	public void onStop() {
		super.onStop();

		// A recording that is still running when the activity stops is ended here, which also
		// brings up the Save/Discard dialog.
		if(m_bLocalRecordingMode == true)
		{
			// force to stop the recording
			stopLocalRecording(false);
			m_bLocalRecordingMode = false;
		}
		
		m_bOnPaused = true;
	}
	
	@Override
	public void onDestroy() {
		// Cleared so that the flag does not carry into a new instance; the open dialog is
		// dismissed before the window goes away.
		m_bOnPaused = false;
		m_CameraView.setKeepScreenOn(false);
		
		// dismiss the save recording dialog
		if(m_AlertDialog != null && m_AlertDialog.isShowing()){
			m_AlertDialog.dismiss();
		}
		
		super.onDestroy();
		
		// close sql database
		if (m_Database != null) {
			m_Database.closeDatabase();
		}
	}

	@Override
	public void onStart() {
		super.onStart();
		
		// Registers for surface events only on the first start; after onStop the earlier
		// registration is still in place.
		if(m_bOnPaused == false){
			// set the surface holder
			m_SurfaceHolder = m_CameraView.getHolder();
			m_SurfaceHolder.addCallback(this);
			m_CameraView.setOnTouchListener(this);
			m_CameraView.setKeepScreenOn(true);
		}
	}
	
	@Override
	public void onBackPressed() {		

		// remove any previously created/displayed dialog
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		// Looks for a shown exit dialog by its tag before closing the activity.
		Fragment prev = getFragmentManager().findFragmentByTag("EndRecActivityDialogFragment");
		if (prev != null) {
		      ft.remove(prev);
		}
		// With a recording running, closing waits for the Save/Discard choice; otherwise it
		// finishes at once.
		stopActivity();
	}
	
	private void setZoomVisible(boolean bvisible)
	{
		 if(bvisible)
		 {
			 m_ZoomSeekBar.setVisibility(View.VISIBLE);
		 }
		 else
		 {
			 m_ZoomSeekBar.setVisibility(View.INVISIBLE);
		 }
	}

	private void showQuickStartGuide() {
		// Any guide dialog already shown under the same tag is removed so that only one copy is
		// shown.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("recquickstartdialog");
		if (prev != null) {
			ft.remove(prev);
		}
		// Putting the transaction on the back stack lets the back button close the guide before it
		// reaches the activity.
		ft.addToBackStack(null);

		QuickStartDialog quickStartDialog = QuickStartDialog.newInstance();
		quickStartDialog.show(ft, "recquickstartdialog");
	}

	@Override
	public void onPreviewFrame(byte[] bytes, Camera camera) {
		// Frames that arrive while an earlier snapshot is still being encoded are dropped.
		if (m_bNewSnapshotAble == false) {
			return;
		}
		m_bNewSnapshotAble = false;
		// The frame is copied into the activity's own buffer, and the background task encodes that
		// copy using the current preview size.
		System.arraycopy(bytes, 0, m_JPEGFrameBuffer, 0, m_JPEGFrameBuffer.length);
		
		new JPEGEncodingTask().executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Dialog showing the recording quick start guide
	 */
	public static class QuickStartDialog extends DialogFragment {
		public static QuickStartDialog newInstance() {
			QuickStartDialog frag = new QuickStartDialog();
			return frag;
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			// A plain Dialog with a custom theme and layout; both text views in it are filled from
			// the static HTML strings.
			final Dialog dialog = new Dialog(getActivity(), R.style.DialogCustomTheme );
			dialog.setContentView(R.layout.start_guide_recording);

			final TextView view = (TextView) dialog.findViewById(R.id.AfterRecordingText);
			view.setText (Html.fromHtml ( m_StartGuideStr, null, null )) ;

			final TextView view1 = (TextView) dialog.findViewById(R.id.IntroRecordingText);
			view1.setText (Html.fromHtml ( m_StartGuideStr1, null, null )) ;

			return dialog;
		}
	}

	public void showPopup(View v) {
		PopupMenu popup = new PopupMenu(this, v);
		MenuInflater inflater = popup.getMenuInflater();
		inflater.inflate(R.menu.rec_menu, popup.getMenu());
		// register OnMenuItemClickListener
		popup.setOnMenuItemClickListener(this);
		popup.show();
	}

	@Override
	public boolean onMenuItemClick(MenuItem menuItem) {
		switch (menuItem.getItemId()) {
		// Ends any running recording without exiting through the dialog, releases the camera and
		// finishes straight away.
		case android.R.id.home:
			if(m_bLocalRecordingMode == true){
				// force to stop the recording
				stopLocalRecording(false);
				m_bLocalRecordingMode = false;
			}
			stopCameraPreview();
			finish();
			break;

		case R.id.QuickRecordingGuide:
			showQuickStartGuide();
			break;

		default :
			break;
		}
		// Every item is reported as handled, including unknown ids.
		return true;
	}

	private void stopActivity(){
		// The exit flag travels through stopLocalRecording and createDialog to saveRecording or
		// deleteRecording, which release the camera and finish once the user has chosen.
		if (m_bLocalRecordingMode == true) {
			m_bLocalRecordingMode = false;
			stopLocalRecording(true);
			// the activity is finished once the recording is saved or discarded
		}
		else{
			stopCameraPreview();
			finish();
		}
	}
	
	/**
	 * Reads the camera, audio, bitrate and resolution preferences; any exception while reading
	 * makes it return false.
	 */
	private boolean loadSettings() {
		try {
			m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
			
			m_bUseFrontCam = m_SharedPreferences.getBoolean("rec_use_frontcam_pref", false);
			m_bEnableAudio = m_SharedPreferences.getBoolean("rec_enable_audio_pref", true);

			// load video resolution
			String vid_bitrate = m_SharedPreferences.getString( 
					"rec_video_bitrate_pref", "");
			String vid_res = m_SharedPreferences.getString( 
					"rec_video_res_pref", "");
			
			// use H.264 as default
			m_iVideoEnc = 2;

			// An empty bitrate setting means 1,000,000 bps; otherwise the value is read as kbps,
			// so "2500" gives 2,500,000.
			if(vid_bitrate.length() <= 0 ){
				m_iVidBitrate = 1000000;
			}
			else{
				m_iVidBitrate = Integer.parseInt(vid_bitrate) * 1000;
			}
			
			
			// video recording resolution
			m_iEncVidWidth = 800;
			m_iEncVidHeight = 480;
			// Only "720p", in any letter case, changes the size to 1280x720; every other value
			// keeps 800x480.
			if(vid_res.length() <= 0){
				m_iVideoRes = 0;
			}
			else if(vid_res.equalsIgnoreCase("720p")){
				m_iVideoRes = 1;
				m_iEncVidWidth = 1280;
				m_iEncVidHeight = 720;
			}

			// use AMR-NB encoder as default
			m_iAudioEnc = 1;
			m_iAudSamplerate = 8000;
			m_iAudBitrate = 12200;
			return true;
		} catch (Exception e) {
			// The caller shows a toast and finishes when this is false.
			return false;
		}

	}

	public int startCamera() {
		// Settings have to be loaded first because setupCamera picks the camera and the preview
		// size from them.
		boolean bls = loadSettings();
		if (bls == false) {
			Toast.makeText(this, "Load settings failed", Toast.LENGTH_SHORT).show();
			finish();
		}
		
		// The preview starts on the held surface only when setupCamera returns 0; otherwise its
		// error code is passed back.
		int ret = setupCamera();
		if(ret == 0){
            try {
                    m_Camera.setPreviewDisplay(m_SurfaceHolder);
            } catch (IOException e) {
                    e.printStackTrace();
            }
            		
            m_Camera.startPreview();
            
            return 0;
		}
		else{
			return ret;
		}
	}
	 
	public int setupCamera(){
		// A camera that is already open is stopped, detached from the surface and released,
		// because it has to be released before it can be opened again.
		if(m_Camera != null){
			m_Camera.stopPreview();
			try {
				m_Camera.setPreviewDisplay(null);
			} catch (IOException e) {
				e.printStackTrace();
			}
			m_Camera.release();
			m_Camera = null;
		}
		
		// find back camera by default
		int num_cam = Camera.getNumberOfCameras();
		int i;
		Camera.CameraInfo cam_info = new Camera.CameraInfo();
		// The first camera facing the wanted direction wins; if none matches, m_iCameraId keeps
		// its earlier value (0 at first).
		for (i = 0; i < num_cam; i ++) {
			Camera.getCameraInfo(i, cam_info);
			if (m_bUseFrontCam) {
				if (cam_info.facing
						== Camera.CameraInfo.CAMERA_FACING_FRONT) {
					m_iCameraId = i;
					break;
				}
			} else if (cam_info.facing ==
					Camera.CameraInfo.CAMERA_FACING_BACK) {
				m_iCameraId = i;
				break;
			}
		}

		// open the camera
		m_Camera = Camera.open(m_iCameraId);
		
		// Returns -1 when no camera object comes back; the flags and buffer from an earlier setup
		// are left as they were.
		if (m_Camera == null) {
			return -1;
		}
		else{
			int width = 0;
			int height = 0;
			Camera.Parameters param = m_Camera.getParameters();			
			// get supported video sizes
			List<Camera.Size> size_list = param.getSupportedVideoSizes();
			// A null list means the camera has no separate video sizes, so the preview sizes are
			// used instead.
			if(size_list == null){
				size_list = param.getSupportedPreviewSizes();
			}
			
			boolean found_res = false;
			
			// First looks for an exact match with the wanted recording size and uses it as the
			// preview size.
			if(size_list.size() > 0){
				for( i = 0 ; i < size_list.size(); i ++){
					width = size_list.get(i).width;
					height = size_list.get(i).height;
					if(width == m_iEncVidWidth && height == m_iEncVidHeight){
						param.setPreviewSize(width, height);

						found_res = true;

						break;
					}
				}
			}

			// Fallback: the first listed size that is larger in both directions, with width
			// divisible by 16 and height by 9; for a wanted 1280x720 and a listed 1920x1080,
			// 1920%16=0 and 1080%9=0, so 1920x1080 is used for both the preview and the recording.
			if(found_res == false){
				
				for( i = 0 ; i < size_list.size(); i ++){
					width = size_list.get(i).width;
					height = size_list.get(i).height;
					if(width % 16 == 0 && height % 9 == 0
							&& size_list.get(i).width > m_iEncVidWidth &&
							size_list.get(i).height > m_iEncVidHeight){
						
						m_iEncVidWidth = width;
						m_iEncVidHeight = height;
						
						param.setPreviewSize(width, height);
						
						break;
					}
				}
			}
			
			// The maximum zoom is kept so that onProgressChanged can scale slider percentages to
			// zoom steps.
			if(param.isZoomSupported()){
				m_iMaxZoomValue = param.getMaxZoom();
			}
			setZoomVisible(false);
			m_Camera.setParameters(param);
			
			// The preview size is read back after setParameters; if no size matched above, this is
			// the camera's own default. At 800x480 the buffer is 800*480*3/2 = 576,000 bytes.
			Camera.Size preview_size = param.getPreviewSize();
			width = preview_size.width;
			height = preview_size.height;
			// modify the jpeg frame buffer
			m_JPEGFrameBuffer = new byte[width * height * 3 / 2];
			
			// Snapshots are encoded at this size, so it has to match the frames that
			// onPreviewFrame receives.
			m_VideoWidth = width;
			m_VideoHeight = height;
			
			m_bCamSetup = true;
			return 0;
		}
	}
	
	private void stopCameraPreview(){
		if (m_Camera != null) {
			m_Camera.stopPreview();

			m_Camera.release();
			m_Camera = null;
		}
		
	}
	
	private void startLocalRecording()
	{
		// A new recorder is created for each recording, because releaseMedia releases and drops
		// the previous one.
		m_bLocalRecordingMode = true;
		m_Recorder = new MediaRecorder();
		prepareCamera();
		if(m_bEnableAudio == true)
		{
			initMic();
		}
		// m_bInited is true only when prepareCamera set up the video side and, if audio is on,
		// initMic did not fail.
		if(m_bInited)
		{
			prepareOutput();			
			startMediaRecorder();
			m_LocalRecordingButton.setBackgroundResource(R.drawable.rec_stop_round);

			if (m_bShowQuickGuideChecked == false) {
				checkStartQuickGuide();
				m_bShowQuickGuideChecked = true;
			}
		}
		else
		{
			// On failure the recorder is released and the camera locked back to this activity, and
			// the state is reset so the next tap tries again.
			releaseMedia();
			if (m_Camera != null) {
				m_Camera.lock();
			}
			m_bStartLocalRec = false;
			m_bLocalRecordingMode = false;
			m_LocalRecordingButton.setBackgroundResource(R.drawable.rec_round);
		}
	}
	
	private void stopLocalRecording(boolean exit)
	{
		// Cleared first so startRecording can run again even when no recording actually started.
		m_bStartLocalRec = false;
		if(m_bIsRecording){
			Toast.makeText(this, "Stop recording", Toast.LENGTH_SHORT).show();
			stopRecording();
			// MediaRecorder was given the camera after unlock, so the camera is locked back here
			// to use it for preview and snapshots again.
			m_Camera.lock();
		}
		m_LocalRecordingButton.setBackgroundResource(R.drawable.rec_round);
		m_bLocalRecordingMode = false;
		// save the recording if needed
		createDialog(exit);
	}
	
	// register the recording in the database
	private void saveRecording(boolean exit)
	{
		// Errors are only shown as a toast; the recording reference is dropped either way, and the
		// video file stays on disk.
		boolean bwrite = writeOnDB(m_CurrentRec);		
		if(bwrite == false)
		{
			Toast.makeText(this, "Save recording failed.", Toast.LENGTH_SHORT).show();	
		}
		
		m_CurrentRec = null;
		if(exit){
			stopCameraPreview();
			finish();
		}
	}
	
	@Override
	public void onClick(View view) {
	
		switch (view.getId()) {
		case R.id.LocalRecordingButton:
			// The same button toggles: it stops a running recording and starts one otherwise.
			if(m_bLocalRecordingMode){
				stopLocalRecording(false);
			}
			else {
				startRecording();
			}
			break;

		case R.id.LocalRecordingSnapshotButton:
				takeSnapshot();
			break;

		default:
			break;
		}
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent m)
	{
		// Only touches on the preview show the zoom slider, and the slider is not shown again
		// while it is already visible.
		if (v.getId() == R.id.VideoPreview)
		{
			if(m_bZoomVisible == false){
				setZoomVisible(true);
				m_bZoomVisible = true;
				
				// set timer timeout action, to hide it later
				m_ZoomTimoutTimer = new CountDownTimer(10000, 1000){

					public void onTick(long millisUntilFinished) {
						
					}

					public void onFinish() {
						setZoomVisible(false);
						m_bZoomVisible = false;
					}
				  };
				 // Hides the slider after 10 seconds; the one-second ticks do nothing.
				 m_ZoomTimoutTimer.start();
			}
		}
		// Returning false leaves the touch to the view's other handlers.
		return false;
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		
        // Sleeps three times for 100 ms, 300 ms in all, on the calling thread before sizing the
        // view.
        int iCreateSurfaceTrial = 0;
        while(iCreateSurfaceTrial<3){
            iCreateSurfaceTrial++;
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
		
		// The height is cut down to a multiple of 9 so the 16:9 width comes out whole: a height of
		// 800 loses 800%9=8 to give 792, and the width becomes 792*16/9 = 1408.
		m_ViewHeight = m_iDisplayHeight;
		// make it mod by 9
		m_ViewHeight -= m_ViewHeight%9;
		
		m_ViewWidth = m_ViewHeight * 16 / 9 ;

		// adjust surfaceview layout parameter
		RelativeLayout.LayoutParams surface_lp = new RelativeLayout.LayoutParams(
				m_ViewWidth, m_ViewHeight);

		m_CameraView.setLayoutParams(surface_lp);
		
		m_SurfaceHolder = m_CameraView.getHolder();
		m_SurfaceHolder.addCallback(this);
		m_CameraView.setOnTouchListener(this);
		
		// Set before startCamera so that surfaceChanged does not start the camera a second time.
		m_bSurfaceCreated = true;
		startCamera();
		m_CameraView.setKeepScreenOn(true);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// release the camera and recorder
		if(m_bLocalRecordingMode == true){
			stopLocalRecording(false);
		}
		// The camera must be released when the surface goes away; a running recording is stopped
		// first and its Save/Discard dialog shown.
		stopCameraPreview();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		// Starts the camera only when surfaceCreated has not done it.
		if(!m_bSurfaceCreated){
			startCamera();
			m_CameraView.setKeepScreenOn(true);
		}
	}
	
	// start recording unless it is already started
	public void startRecording(){
		// Does nothing while a start is already under way or a recording is running.
		if (m_bStartLocalRec == false)
		{
			m_bStartLocalRec = true;
			startLocalRecording();
		}
	}
	
	private void takeSnapshot(){
		if (m_bNewSnapshotAble == false) {
			return;
		}
		// The one-shot callback hands only the next preview frame to onPreviewFrame.
		m_Camera.setOneShotPreviewCallback(this);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Slider progress is a percentage of the maximum zoom, multiplied before dividing in
		// integers: with max 30, progress 50 gives 15, and progress 1 gives 30/100 = 0.
		int zoomvalue = m_iMaxZoomValue * progress/100;
		Camera.Parameters param = m_Camera.getParameters();			
		
		param.setZoom(zoomvalue);
		m_Camera.setParameters(param);
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		
	}
	
	public void createDialog ( final boolean exit) {
		// check if there is already a dialog displayed on the screen
		// then dismiss it
		if (m_AlertDialog != null && m_AlertDialog.isShowing()) {
			m_AlertDialog.dismiss ( ) ;
		}
		
		// create and show the new dialog
        m_AlertDialog = new AlertDialog.Builder(this).create ( ) ;
        m_AlertDialog.setMessage("Would you like to keep the video?");

        // Both buttons pass the same exit flag on, so the activity finishes only after the user
        // has chosen, and only when the stop came from an exit.
        m_AlertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Save",
                		    new DialogInterface.OnClickListener ( ) {
                		
            public void onClick(DialogInterface dialog, int id) {
            	saveRecording(exit);
            	dialog.dismiss ( ) ;			
            	}
        	});
        
        m_AlertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Discard",
        		    new DialogInterface.OnClickListener ( ) {
        	
        	public void onClick (DialogInterface dialog, int id) {
	            deleteRecording(exit);
	            dialog.dismiss ( ) ;
            }
        });
		
        m_AlertDialog.show ( ) ;
	}
	
	// delete recording from the phone memory
	public void deleteRecording(boolean exit)
	{
		// The file is deleted and not registered in the database; a false result from delete is
		// ignored.
		File f_remove = new File(m_CurrentRec.filename);
		f_remove.delete();	
		
		m_CurrentRec = null;
		
		if(exit){
			stopCameraPreview();
			finish();
		}
	}
	
	public DBRecording createNewFile(boolean bvideo){
		DBRecording rec = new DBRecording();

		 // create a File object for the output file
		Date now = new Date();		
		
		// The file name and the start time come from the same Date, formatted the same way, so the
		// name matches the stored start time.
		String current_rec_filename = "/sdcard/mviewRecording/OnPhoneCam/";
		
		if(bvideo == true)
		{
			current_rec_filename +=  "/" + MviewConstant.g_DateFormater.format(now) +".mp4";
			rec.filename = current_rec_filename;	
		}
		else
		{
			current_rec_filename +=  "/" + MviewConstant.g_DateFormater.format(now) +".jpg";
			rec.filename = current_rec_filename;	
			// JPEG snapshot
			rec.mediaType = 2;
		}
		// Video records keep the default mediaType, which writeOnDB handles as 0 (video).
		rec.starttime = MviewConstant.g_DateFormater.format(now);
		
		return rec;
	}
	
	public void prepareCamera()
	{
		// Opens the last chosen camera when it was released since setup.
		if (m_Camera == null) {
			m_Camera = Camera.open(m_iCameraId);
			if (m_Camera == null) {
				return ;
			}
		}
		
		// Without an earlier successful setup, setupCamera runs now, which reopens the camera and
		// picks the size.
		if(m_bCamSetup ||
				setupCamera() == 0){
			// MediaRecorder needs the camera unlocked before setCamera, and the sources, output
			// format, size and encoders must follow this order and come before prepare.
			m_Camera.unlock();
			m_Recorder.setCamera(m_Camera);
			m_Recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
			if(m_bEnableAudio)
			{
				m_Recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
			}
			m_Recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
			// Set video resolution
			m_Recorder.setVideoSize(m_iEncVidWidth, m_iEncVidHeight);

			// Video encoder
			if(m_iVideoEnc == 3)
			{
				m_Recorder.setVideoEncoder(MediaRecorder.VideoEncoder.MPEG_4_SP);
			}
			else
			{
				m_Recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
			}
			// Set video bitrate
			m_Recorder.setVideoEncodingBitRate(m_iVidBitrate);
			// A negative maximum duration sets no time limit.
			m_Recorder.setMaxDuration(-1);			

			if (m_CameraView.getHolder().getSurface() != null) {
				m_Recorder.setPreviewDisplay(m_CameraView.getHolder().getSurface());
			}

			// Set even when audio is disabled; initMic can still reset it when its setup throws.
			m_bInited = true;
		}
	}
	
	public void initMic()
	{
		try
		{	
			// loadSettings always sets m_iAudioEnc to 1, so with the shown settings the AMR-NB
			// branch with fixed 8 kHz mono at 12,200 bps is the one taken.
			if(m_iAudioEnc   == 1)
			{
				// Audio encoder
				m_Recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				m_Recorder.setAudioChannels(1);
				m_Recorder.setAudioSamplingRate(8000);
				m_Recorder.setAudioEncodingBitRate(12200);
			}
			else
			{
				// Audio encoder
				m_Recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
				// Audio Channel
				m_Recorder.setAudioChannels(1);
				// Audio bitrate
				m_Recorder.setAudioEncodingBitRate(m_iAudBitrate);	
				// Audio sampling rate
				m_Recorder.setAudioSamplingRate(8000);
			}
			m_Recorder.setMaxDuration(-1);
			
			m_bInited = true;
		}
		catch(Exception e)
		{
			// A failure here makes startLocalRecording take its failure path.
			m_bInited = false;
		}
	}
	
	public void prepareOutput() 
	{		
		// The output file name has to be set before prepare; m_CurrentRec is what saveRecording or
		// deleteRecording later act on.
		m_CurrentRec = createNewFile(true);
		
		m_Recorder.setOutputFile(m_CurrentRec.filename);	
		
		try {
			// Success sets m_bPrepared and returns; every failure path releases the recorder,
			// which clears both flags so startMediaRecorder does nothing.
			m_Recorder.prepare();
			m_bPrepared = true;
			return;
		} catch (IllegalStateException e) {
			e.printStackTrace();
			releaseMedia();
		} catch (IOException e) {
			e.printStackTrace();
			releaseMedia();
		}
		releaseMedia();
	}
	
	public void stopRecording() 
	{
		// stop() throws a RuntimeException when no usable data was recorded, for example right
		// after start; it is ignored so the recorder is still released.
		if (m_bIsRecording) {
			try {
				m_Recorder.stop();
			} catch (RuntimeException e) {
			}
			m_bIsRecording = false;
		}
		releaseMedia();
		// Needs m_CurrentRec to be set; the end time is later parsed by writeOnDB to work out the
		// duration.
		m_CurrentRec.endtime = MviewConstant.g_DateFormater.format(new Date());
	}
	
	public void releaseMedia()
	{
		if (m_Recorder != null) {
			m_Recorder.reset(); // clear recorder configuration
			m_Recorder.release(); // release the recorder object
			m_Recorder = null;
		}
		
		// The flags are cleared even when no recorder existed, so startMediaRecorder needs a full
		// new setup.
		m_bInited = false;
		m_bPrepared = false;
	}

	public void startMediaRecorder() {
		// Starts only after both setup and prepare succeeded.
		if (m_bInited && m_bPrepared) {
			m_Recorder.start();
			m_bIsRecording = true;
		}
	}
	
	public void checkStartQuickGuide() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The preference holds a semicolon-separated list of user names who have already seen the
		// guide.
		String list_quick_guide_users = sharedPrefs.getString( 
				"recording_quick_guide_pref", "");

		// check list of users has show to before
		boolean show_quick_guide = false ;
		String username = sharedPrefs.getString("username_pref", "");
		// The match ignores letter case, so "UserA" counts as already shown for "usera".
		if (!list_quick_guide_users.isEmpty()) {

			String[] users_list = list_quick_guide_users.split(";");
			for(int i = 0 ; i < users_list.length; i ++) {
				if (username.equalsIgnoreCase(users_list[i])) {
					show_quick_guide = true ;
					break ;
				}
			}
		}

		// The flag is true when the user is already in the list; the guide is shown only when they
		// are not, and then they are added so it is not shown again.
		if (!show_quick_guide) {
			showQuickStartGuide(); // show quick guide

			/// add the current username to the quick guide msg list
			addQuickGuideShown();
		}
	}

	public void addQuickGuideShown() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		String list_quick_guide_users = sharedPrefs.getString( 
				"recording_quick_guide_pref", "");
		String username = sharedPrefs.getString("username_pref", "");
		
		// The name is appended after a semicolon, e.g. "userA" then becomes "userA;userB".
		if(list_quick_guide_users.isEmpty())
		{
			list_quick_guide_users = username;
		}
		else
		{
			list_quick_guide_users += ";"+username;
		}
		
		editor.putString("recording_quick_guide_pref", list_quick_guide_users);

		// commit writes the change synchronously before this returns.
		editor.commit();
	}

	private boolean writeOnDB(DBRecording rec) {

		boolean success = false;
		try {
			// The size comes from the file on disk; File.length returns 0 for a missing file.
			File f = new File(rec.filename);
			rec.filesize = f.length();
			long idx = m_Database.addRecording(rec);

			// addRecording returns -1 on failure, and no session is added in that case.
			if (idx != -1) {

				// add a recording session
				DBRecordingSession recsession = new DBRecordingSession();

				// set session information
				recsession.wificam = 3 ;
				recsession.starttime = rec.starttime;

				recsession.size = rec.filesize;
				// The session points to its single media row by storing that row id as text.
				recsession.mediafiles = Long.toString(idx);

				// 0: video recording, 2: JPEG snapshot
				if (rec.mediaType == 0) {
					// Duration in whole seconds: both times are parsed with the same formatter and
					// the millisecond difference is divided by 1000, with integer truncation.
					recsession.duration = (MviewConstant.g_DateFormater.parse(
							rec.endtime).getTime() - MviewConstant.g_DateFormater
							.parse(rec.starttime).getTime()) / 1000;
				}
				else if(rec.mediaType == 2){

					recsession.duration = 0;
				}
				// Any exception, such as a time that cannot be parsed, leaves success false.
				long sessionId = m_Database.addRecordingSession(recsession);
				if (sessionId != -1) {
					success = true;
				}
			}
		} catch (Exception e) {
		}

		return success;
	}

	/**
	 * Encodes the copied preview frame to a JPEG file and then registers it as a snapshot.
	 */
	private class JPEGEncodingTask extends AsyncTaskSafe<Void, Void, Boolean> {
		
		@Override
		protected void onPostExecuteSafe(Boolean result) {
			if (result){
				// A snapshot has no length, so its end time equals its start time; mediaType 2
				// also gives it a duration of 0.
				m_CurrentSnapshot.endtime = m_CurrentSnapshot.starttime;
				writeOnDB(m_CurrentSnapshot);
				
				Toast.makeText(AndroidLocalRecService.this, "Snapshot taken.", Toast.LENGTH_SHORT).show();	
			}
			// Re-enabled on failure too, so a failed snapshot does not block later ones.
			m_bNewSnapshotAble = true;			
		}

		@Override
		protected Boolean doInBackgroundSafe(Void... params) {
			boolean success = true;
			try{		
				// The record is created here, so its file name and start time reflect when the
				// encoding ran.
				m_CurrentSnapshot = createNewFile(false);
				
				// Reads the NV21 bytes as they are in the shared buffer, at the preview size from
				// setupCamera.
				m_YUVImage = new YuvImage(
						m_JPEGFrameBuffer,
	                    ImageFormat.NV21,
	                    m_VideoWidth,
	                    m_VideoHeight,
	                    null);	
				
				FileOutputStream out = new FileOutputStream(m_CurrentSnapshot.filename);
				try {
				// Encodes the whole frame at quality 80; a false return from compressToJpeg is the
				// task's result.
				success = m_YUVImage.compressToJpeg(
								new Rect(0,
												0,
												m_VideoWidth,
												m_VideoHeight),
												80,
												out);	
				} finally {
					// The stream is closed in finally, so the file handle is released even when
					// encoding throws.
					out.close();
				}
				
			}
			catch(Exception e)
			{
				success =false;
			}
			
			return success;
		}
	 }
	
	/**
     * Dialog asking whether to leave Record to Phone
     */
    private static class EndActivityDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
    		// The host activity is cast to AndroidLocalRecService, so this dialog can only be
    		// shown from that activity.
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		builder.setMessage("Would you like to exit Record to Phone?")
    		       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
    		           // Yes goes through stopActivity, so a running recording still leads to the
    		           // Save/Discard dialog before the activity finishes.
    		           public void onClick(DialogInterface dialog, int id) {
    		               // stop the activity
    		        	((AndroidLocalRecService)getActivity()).stopActivity();

    		           	dialog.dismiss ( ) ;
    		           }
    		       })
    		       .setNegativeButton("No", new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		               // cancel dialog
    		               dialog.dismiss ( ) ;
    		           }
    		       });
    		return builder.create();
        }
    }
}
