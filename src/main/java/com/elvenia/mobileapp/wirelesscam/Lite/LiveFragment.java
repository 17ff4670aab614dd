/*
 * Connects to a wireless body camera at the IP address passed in the launching intent, shows its
 * live video in a 16:9 surface, and lets the user take snapshots, toggle recording and change
 * camera settings through dialogs. onCreate builds the layout and calls startConnectToCamera,
 * which picks a camera control and asks for firmware version and status. Replies arrive on
 * m_Handler, which moves m_CamConnectState from connecting to live: status starts the live stream,
 * and preview-started sets up the renderer and battery polling. Disconnect messages schedule a
 * limited number of stream restarts before the activity finishes. The renderer is prepared in
 * onStart and released in onDestroy, while snapshots go from a temporary JPEG file into
 * SnapshotManager and a thumbnail gallery.
 */
package com.elvenia.mobileapp.wirelesscam.Lite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.OncallBodycam;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.codec.AACDecoder;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteControl;
import com.elvenia.mobileapp.lib.externalcam.ICameraControl;
import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;
import com.elvenia.mobileapp.lib.externalcam.WirelessCamera;
import com.elvenia.mobileapp.lib.renderer.IAudioRenderer;
import com.elvenia.mobileapp.lib.renderer.IRenderer;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.renderer.mViewRenderer;
import com.elvenia.mobileapp.lib.streaming.SnapshotManager;
import com.elvenia.mobileapp.lib.ui.HorizontalListView;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;
import com.elvenia.mobileapp.viewer.SnapshotSingleView;
import com.elvenia.mobileapp.wirelesscam.APSettingsDialog;
import com.elvenia.mobileapp.wirelesscam.CamBroadCastSettingsDialog;
import com.elvenia.mobileapp.wirelesscam.CamSysSettingsDialog;
import com.elvenia.mobileapp.wirelesscam.CamVideoSettingsDialog;

import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Listens for clicks on the snapshot and record buttons and for taps on the snapshot gallery;
 * camera results reach it only as messages on m_Handler.
 */
public class LiveFragment extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
	
	private static final String TAG = "LiveFragmentLite";

	/**
	 * Set once, on the first layout that reports a positive root width; height is width*9/16 with
	 * integer division, so a 1080 px width gives 607 px.
	 */
	private int	m_ViewWidth 	= 0;
	private int m_ViewHeight	= 0;

	private ImageButton 					m_WifiCamRecButton 		= null;
	private ImageButton 					m_SnapshotButton 		= null;
	private SurfaceView m_RenderView 			= null;

	private String 		m_sIPAddress 			= "";
	/**
	 * Moves 181 when connecting, 182 on a status message or message 123, 183 when the live stream
	 * starts, 184 when preview starts and 185 when the stream stops; the disconnect handling in
	 * m_Handler branches on it.
	 */
	private int			m_CamConnectState	=	180; // not connected

	private ProgressDialog m_ProgressDialog= null;
	
	/**
	 * Created in startLiveStream and dropped in stopPreview; it stays set after stopLiveStream so
	 * restartLiveStream can reuse it.
	 */
	private WirelessCamera 			m_WirelessCamera	= null;
    /**
     * Created in startConnectToCamera; buttons, menu settings, timer tasks and handler cases call
     * it without a null check, so it must exist before any of them run.
     */
    private ICameraControl mCameraControl           = null;

	private ImageAdapter   m_ImageAdapter   = null;
	private HorizontalListView      m_Gallery        = null;

	private SnapshotManager m_SnapshotManager = null;
	/**
	 * Counts snapshots added to the gallery during this activity; onItemClick opens only positions
	 * below it.
	 */
	int m_iSnapshotNum = 0;
	
	AlertDialog            m_VersionDialog = null;

	/**
	 * Local copy of the camera's recording state, updated only from handler messages and
	 * stopLiveStream; it decides start versus stop on the record button and which drawable that
	 * button shows.
	 */
	private boolean 	   m_bCamRec = false;
	/**
	 * Gates the one-time setup in handler cases 100 and 101; case 101 clears it and case 129 sets
	 * it again when status arrives while connecting.
	 */
	private boolean        m_bFirstConn = true;

	/**
	 * Held between doPositiveClick_TetherSettingsDialog and handler case 119, which persists them.
	 */
	private String 		   m_sNewSSID = null;
	private String 		   m_sNewPassword = null;
	private Dialog         m_LowBatteryDialog = null;
	/**
	 * Snapshot taps are accepted only more than 8000 ms after the last accepted one: taps at 0 and
	 * 5000 ms give one snapshot, a tap at 8001 ms gives a second.
	 */
	private long           m_lLastSnapshotTime = 0;
	private boolean 	 		m_bAudioEnabled = false;
	static {
		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
	}

	/**
	 * Taken from the renderer singleton in prepareForPreview and cleared in stopPreview; handler
	 * code checks them for null before use.
	 */
	IRenderer m_Renderer;
	IVideoRenderer m_VideoRenderer;
	IAudioRenderer m_AudioRenderer;
	
	/**
	 * The restart task and its Timer are replaced together by scheduleRestart; the battery task is
	 * replaced in handler case 100.
	 */
	private RestartTimerTask m_RestartTimerTask;
	private Timer m_RestartTimer = null;
	private QueryBatteryLevelTimerTask m_QueryBatteryLevelTimerTask;
	
	/**
	 * Set when pre-record is switched on; GetStatusTimerTask then restarts the live stream before
	 * asking for status.
	 */
	private boolean   m_bRestartRtsp = false;

	/**
	 * Both counters are reset when preview starts; m_iReconnectTrial counts scheduled restarts up
	 * to 5 and m_iRestartLiveStream counts the single RTSP off/on attempt that follows.
	 */
	private int m_iRestartLiveStream = 0;
	private int m_iReconnectTrial = 0;
	
	/**
	 * Set in onCreateOptionsMenu; a battery message that arrives before the menu exists fails
	 * inside the try in case 920 and is ignored.
	 */
	private MenuItem m_BatteryStatus = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must exist before connecting, because the connect path shows a dialog and
		// replies touch the views.
		initLayout();
		Intent intent = getIntent();
		if (null !=intent) {
			m_sIPAddress = intent.getStringExtra("CamIPAddress");
			// A missing CamIPAddress extra leaves m_sIPAddress null, and connecting still goes
			// ahead with it.
			startConnectToCamera();
		}
		
	}

	private void setActionBarTitle(ActionBar actionBar){
		// Uses the CamName extra as the title, falling back to a fixed default, and returns
		// without change if the title view or intent is missing.
		TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
		Intent intent = getIntent();
		if (null == toolbarTitle || null == intent) {
			return;
		}
		String camName = intent.getStringExtra("CamName");
		if (null != camName) {
			toolbarTitle.setText(camName);
		} else {
			camName = "BWV Camera";
			toolbarTitle.setText(camName);
		}
	}

	public void initLayout() {

		setContentView(R.layout.wifilive_fragment);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		// Home-as-up is handled in onOptionsItemSelected by finishing the activity.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP|ActionBar.DISPLAY_SHOW_HOME);
		setActionBarTitle(actionBar);
		
		m_WifiCamRecButton = (ImageButton) findViewById(R.id.WifiCamRecordingButton);
		m_SnapshotButton 	 = (ImageButton) findViewById(R.id.CamSnapshotButton);

		ImageButton broadCastButton = (ImageButton) findViewById(R.id.CamBroadcastButton);
		// This screen hides the broadcast button and the separate text record button, leaving only
		// the image record button.
		broadCastButton.setVisibility(View.INVISIBLE);

		Button recButton = (Button) findViewById(R.id.CamRecordingButton);
		recButton.setVisibility(View.INVISIBLE);

		m_SnapshotButton.setOnClickListener(this);
		m_WifiCamRecButton.setOnClickListener(this);

		m_RenderView	 	= (SurfaceView)findViewById(R.id.CamView);

		// Runs on each layout until the root view has a width; a zero width leaves the listener
		// registered for the next pass.
		findViewById(android.R.id.content).getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
					public void onGlobalLayout() {
						m_ViewWidth = findViewById(android.R.id.content).getRootView().getWidth();
						if (m_ViewWidth > 0) {
							// 16:9 preview
							m_ViewHeight = m_ViewWidth * 9 / 16;
							m_RenderView.getLayoutParams().height = m_ViewHeight;
							m_RenderView.getLayoutParams().width = m_ViewWidth;

                            // Removed after the first sizing so the surface is resized only once.
                            findViewById(android.R.id.content).getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

							// If preview already started, the renderer was set up with whatever
							// sizes existed then, so the measured sizes are sent again here.
							if (m_CamConnectState == 184) { // connected
                                if(m_VideoRenderer != null) {
                                    m_VideoRenderer.setParamVideoFormat(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                                }
							}							
						}
					}
				});

		m_ImageAdapter = new ImageAdapter(this);
		m_Gallery = (HorizontalListView) findViewById(R.id.WifiSnapshotGallery);
		m_Gallery.setAdapter(m_ImageAdapter);
        m_Gallery.setOnItemClickListener(this);
	}


	@Override
	public void onStart() {
		super.onStart();
		// The audio preference must be read before prepareForPreview, because renderer
		// initialization takes m_bAudioEnabled.
		m_SnapshotManager = SnapshotManager.getInstance();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_bAudioEnabled = prefs.getBoolean("wificam_enable_audio_pref", false);
		prepareForPreview();
	}
	
    @Override
    public void onStop() {
        super.onStop();
		// Cancelling the tasks stops pending restarts and battery polls while the activity is not
		// visible; the renderer is kept until onDestroy.
		if (m_RestartTimerTask != null) {
			m_RestartTimerTask.cancel();
		}
		if (m_QueryBatteryLevelTimerTask != null) {
			m_QueryBatteryLevelTimerTask.cancel();
		}
		if (m_ProgressDialog != null) {
        	if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
        	// Nulling the reference lets a later startConnectToCamera pass its showing-dialog
        	// guard.
        	m_ProgressDialog = null;
        }
		if (m_LowBatteryDialog != null) {
			if (m_LowBatteryDialog.isShowing()) {
				m_LowBatteryDialog.dismiss();
			}
		}
    }
    
    @Override
    public void onDestroy() {
    	// Stops the camera stream and releases the renderer before the restart Timer is cancelled,
    	// which also ends that Timer's thread.
    	stopPreview();
    	if (m_RestartTimer != null) {
    		m_RestartTimer.cancel();
    	}
    	super.onDestroy();
    }


	private void prepareForPreview(){
		// The renderer is a singleton, initialized with the audio flag and the master-stream audio
		// preference, then started with play.
		m_Renderer =  mViewRenderer.getInstance();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		m_Renderer.initialize( m_bAudioEnabled, true, prefs.getBoolean("wificam_master_stream_audio_pref", false) );
		m_VideoRenderer = m_Renderer.getVideoRenderer();
		m_AudioRenderer = m_Renderer.getAudioRenderer();
		m_Renderer.play();
	}

	private void stopPreview(){

        // The camera stream is stopped before the renderer is paused, flushed and released, and
        // the references are cleared so handler code skips renderer work.
        if (m_WirelessCamera != null) {
            m_WirelessCamera.stopPreview();
        }


		if (m_Renderer!=null){
			m_Renderer.pause();
			m_Renderer.flush();
			m_Renderer.release();
			m_Renderer = null;
			m_AudioRenderer = null;
			m_VideoRenderer = null;
		}

		m_WirelessCamera = null;
	}
	
	public void startConnectToCamera() {
        // Returns early while a progress dialog is showing, so repeated calls during a connect
        // attempt do not create a second camera control.
        if( ( m_ProgressDialog!=null ) && ( m_ProgressDialog.isShowing() ) )
        {
            return;
        }
		m_CamConnectState = 181; // connecting

		m_ProgressDialog = ProgressDialog.show(this, "", "", true);
        m_ProgressDialog.setCancelable( true );
        // Chooses DiamanteControl or NovatekControl from a preference check; both are driven
        // through ICameraControl.
        if (OncallBodycam.isMatrixCamera( PreferenceManager.getDefaultSharedPreferences( getBaseContext() ) )) {
            mCameraControl = new DiamanteControl( m_sIPAddress );
        }
        else {
            mCameraControl = new NovatekControl( m_sIPAddress );
        }
        // The handler is set before any request, so replies such as the firmware version (case
        // 110) and status (case 129) reach m_Handler.
        mCameraControl.setHandler( m_Handler, getApplicationContext(), false);
        mCameraControl.setDateTime( new Date() );
        mCameraControl.getFirmwareVersion();
        mCameraControl.getStatus();
	}

	public void startLiveStream() {
		m_CamConnectState = 183; // live stream starting

		//Setup networking for model communication
		m_WirelessCamera = new WirelessCamera( m_sIPAddress, PreferenceManager.getDefaultSharedPreferences( this ) );
		m_WirelessCamera.setHandler(m_Handler);
		m_WirelessCamera.startLiveConnect();
	}

	public void stopLiveStream() {
		// State 185 is what restartLiveStream requires, so only a stopped stream can be restarted.
		m_CamConnectState = 185; // live stream stopped

		if (m_WirelessCamera != null) {
			m_WirelessCamera.stopPreview();
		}
		if (m_bCamRec) {
			// The button is reset locally because the camera will not send recording messages
			// while the stream is down.
			m_WifiCamRecButton.setBackgroundResource(R.drawable.rec_hd);
			m_bCamRec = false;
		}
	}

	/**
	 * Acts only in state 185 and moves to 183 at once, so a duplicate or late restart does
	 * nothing; it is also called from Timer threads.
	 */
	public void restartLiveStream() {
		if (m_CamConnectState == 185) {
			m_CamConnectState = 183;
			
			if (m_WirelessCamera != null) {
				m_WirelessCamera.startLiveConnect();
			}
		}
	}

	/**
	 * Runs restartLiveStream 1.5 s from now on a new Timer. The previous restart Timer and any
	 * pending restart are cancelled first, so at most one restart is queued.
	 */
	private void scheduleRestart() {
		if (m_RestartTimer != null) {
			m_RestartTimer.cancel();
		}
		Timer timerS = new Timer();
		m_RestartTimer = timerS;
		if (m_RestartTimerTask != null) {
			m_RestartTimerTask.cancel();
		}
		m_RestartTimerTask = new RestartTimerTask();
		timerS.schedule(m_RestartTimerTask, 1500);
	}

	public void takeSnapshot() {
        // The result comes back to m_Handler as message 113 (finished) or 112 (error).
        mCameraControl.takeSnap();
	}
   
	@Override
	public void onClick(View view) {

		long time = 0;
		switch (view.getId()) {

			case R.id.CamSnapshotButton:
				// Snapshots are allowed only while connected (state 184) and at most once per 8 s.
				if (m_CamConnectState == 184) {
					time = System.currentTimeMillis();
					if ((time - m_lLastSnapshotTime) > 8000) {
						takeSnapshot();
						m_lLastSnapshotTime = time;
					}
				}
				break;
			case R.id.WifiCamRecordingButton:
				// The button image and m_bCamRec change only when the handler reports the result,
				// not here.
				if (m_bCamRec) {
					mCameraControl.stopRecord();
				} else {
					mCameraControl.startRecord();
				}
				break;

		}
	}
	
    @Override
    public void onItemClick( AdapterView p, View v, int pos, long id )
    {
    	// pos is also the SnapshotId sent to SnapshotSingleView; out-of-range taps only show a
    	// toast.
    	if( pos < m_iSnapshotNum )
    	{
    		Intent viewing_intent = new Intent( this, SnapshotSingleView.class );
            viewing_intent.putExtra( "SnapshotId", pos );
            viewing_intent.putExtra( "SnapshotSharable", false );
            startActivity( viewing_intent );
    	}
    	else
    	{
    		Toast.makeText( LiveFragment.this, "Error: Snapshot nr. " + id + " does not exist", Toast.LENGTH_SHORT ).show();
    	}
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.wificam_menu, menu);
		// Kept so battery-level messages can change this item's icon.
		m_BatteryStatus = menu.findItem(R.id.BatteryStatus);
		return true;
	}
	/*
	 * Handle wificam menu selecting
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handled items return true; any other item goes to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;	
		case R.id.CamBroadcastSettings: // BroadCast settings
			setBroadCastSettings();
			break;
		case R.id.WifiCamAPSettings:
			setAPSettings();
			break; 
		case R.id.WifiCamAbout:
			createVersionDialog();
			break;
		case R.id.WifiCamSettings:
			setWifiCamSettings();
			break;
		case R.id.WifiCamSysSettings:
			setWifiCamPowerSettings();
			break;
		
		default:
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void	setWifiCamSettings(){
		// Removes any earlier dialog with the same tag in the same transaction before showing, so
		// only one is open; setCancelable(false) leaves the dialog's own buttons as the only way
		// out.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("CamDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}		
		CamVideoSettingsDialog dialog = CamVideoSettingsDialog.newInstanceWithDetails(0);
		dialog.setCancelable(false);
		dialog.show(ft, "CamDialogFragment");
	}

	public void	setWifiCamPowerSettings(){
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("CamSysDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		CamSysSettingsDialog dialog = CamSysSettingsDialog.newInstanceWithDetails(0);
		dialog.setCancelable(false);
		dialog.show(ft, "CamSysDialogFragment");
	}
	
	public void setBroadCastSettings() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("CamBroadCastSettingsFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		CamBroadCastSettingsDialog dialog = CamBroadCastSettingsDialog.newInstanceWithDetails(0);
		dialog.setCancelable(false);
		dialog.show(ft, "CamBroadCastSettingsFragment");
	}
	
	public void createVersionDialog() {
		// An open version dialog is dismissed before a new one replaces it.
		if (m_VersionDialog != null) {
			if (m_VersionDialog.isShowing()) {
				m_VersionDialog.dismiss();
			}
		}
		m_VersionDialog = new AlertDialog.Builder(LiveFragment.this).create();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Written by handler case 110; if no version has been received yet, the message is empty.
		String str = prefs.getString( "wificam_version_pref", "");
		m_VersionDialog.setMessage(str);  
		m_VersionDialog.setTitle("Firmware version");
		m_VersionDialog.show();

	}
	
	public void setAPSettings(){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Prefills the dialog with the stored hotspot SSID and password, or empty strings if none
		// are stored.
		String ssid 		= prefs.getString("wificam_tether_ssid_pref", "");
		String password = prefs.getString("wificam_tether_password_pref", "");	

		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("APDialogFragment");
		if (prev != null) {
			ft.remove(prev);
		}
		APSettingsDialog dialog = APSettingsDialog.newInstanceWithDetails(ssid, password, 0);
		dialog.setCancelable(false);
		dialog.show(ft, "APDialogFragment");
	}

	public void doPositiveClick_TetherSettingsDialog(String ssid, String password) {
		// The progress dialog stays up until handler case 119 cancels it, or onStop dismisses it.
		m_ProgressDialog = ProgressDialog.show(this, "", "", true);
		m_ProgressDialog.setCancelable( true );
	
		// The new values are saved only when the camera confirms through case 119, so a failed
		// change leaves the stored values as they were.
		m_sNewSSID = ssid;
		m_sNewPassword = password;
        mCameraControl.setAPSettings( ssid, password );
	}

	private void saveTetherDetails() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();   
        // The changed flag is written with the SSID and password; commit writes synchronously.
        editor.putBoolean("wificam_tether_changed_pref", true);
        editor.putString("wificam_tether_ssid_pref", m_sNewSSID);
        editor.putString("wificam_tether_password_pref", m_sNewPassword);
    	editor.commit();
	}
	
	public CameraSettings getCamSettings() {
		return mCameraControl.getCamSettings();
	}
	/**
	 * Compares each value with the cached CameraSettings and sends only what differs; booleans
	 * become 1 or 0, so ledWifi=true against LedWiFi=1 sends nothing.
	 */
	public void doPositiveClick_CamSysSettingsDialog(int powerMode, boolean sysReset
			, boolean preRec, boolean ledPower, boolean ledLowPower, boolean ledRecording
			, boolean ledSnapshot, boolean ledFlash, boolean ledWifi, boolean sound
			, boolean vibration, boolean irMode, boolean irOpen, int irLightOnThreshold
			, int irLightOffThreshold, int irDelay, int irSamplingTimes ) {
		boolean bRestart = false;

		CameraSettings cs = mCameraControl.getCamSettings(); 
		//power mode
		if (powerMode != cs.PowerMode){
            mCameraControl.setPowerMode( powerMode );
		}
		//pre-record
		int iPreRec = preRec ? 1 : 0;
		if (iPreRec != cs.PreRecord){
			// Recording is stopped before the pre-record mode is changed.
			if( m_bCamRec == true )
			{
				Toast.makeText(this, "Recording will be stopped to change Pre-record mode.", Toast.LENGTH_SHORT).show();
				mCameraControl.stopRecord();
			}
            mCameraControl.setPreRecordState( iPreRec );
			// Only enabling pre-record sets the flag that makes GetStatusTimerTask restart the
			// live stream.
			if (iPreRec == 1){
				m_bRestartRtsp = true;
			}
		}
		//system reset
		if (sysReset){
            // The reset is sent before the remaining settings, which are still compared with the
            // values read before it.
            mCameraControl.setSystemReset();
			bRestart = true;
		}
		//led-power
		int iLedPower = ledPower ? 1 : 0;
		if (iLedPower != cs.LedPower){
            mCameraControl.setLedPower( iLedPower );
		}
		//led-low power
		int iLedLowPower = ledLowPower ? 1 : 0;
		if (iLedLowPower != cs.LedLowPower){
            mCameraControl.setLedLowPower( iLedLowPower );
		}
		//led-recording
		int iLedRecording = ledRecording ? 1 : 0;
		if (iLedRecording != cs.LedRecording){
            mCameraControl.setLedRecording( iLedRecording );
		}
		//led-snapshot
		int iLedSnapshot = ledSnapshot ? 1 : 0;
		if (iLedSnapshot != cs.LedSnapshot){
            mCameraControl.setLedSnapshot( iLedSnapshot );
		}
		//led-flash
		int iLedFlash = ledFlash ? 1 : 0;
		if (iLedFlash != cs.LedFlash){
            mCameraControl.setLedFlash( iLedFlash );
		}
		//led-wifi
		int iLedWiFi = ledWifi ? 1 : 0;
		if (iLedWiFi != cs.LedWiFi){
            mCameraControl.setLedWifi( iLedWiFi );
		}
		//sound
		int iSound = sound ? 1 : 0;
		if (iSound != cs.Beep){
            mCameraControl.setBeep( iSound );
		}
		//vibration
		int iVibration = vibration ? 1 : 0;
		if (iVibration != cs.Vibration){
            mCameraControl.setVibration( iVibration );
		}
		//irMode
		int iIrMode = irMode ? 1 : 0;
		if (iIrMode != cs.IrMode){
            mCameraControl.setIrMode( iIrMode );
		}
		//irLightOnThreshold
		if (irLightOnThreshold != cs.IrLightOnThreshold){
            mCameraControl.setLightOnThreshold( irLightOnThreshold );
		}
		//irLightOffThreshold
		if (irLightOffThreshold != cs.IrLightOffThreshold){
            mCameraControl.setLightOffThreshold( irLightOffThreshold );
		}
		//irDelay
		if (irDelay != cs.IrDelay){
            mCameraControl.setIrDelay( irDelay );
		}
		//irSamplingTimes
		if (irSamplingTimes != cs.IrSamplingTimes){
            mCameraControl.setIrSamplingTimes( irSamplingTimes );
		}
		
		if (bRestart)
		{
			Toast.makeText(this, "Camera needs to be restarted after reset camera settings.", Toast.LENGTH_SHORT).show();
            // power mode 4 restarts the camera
            mCameraControl.setPowerMode( 4 );
			
			// Back to not connected, so the disconnect that follows the restart makes the handler
			// finish the activity instead of reconnecting.
			m_CamConnectState = 180;
		}
		else
		{
			// Without a restart, status is refreshed after 10 s on a new Timer.
			Timer timer = new Timer();
			timer.schedule(new GetStatusTimerTask(), 10000);
		}
	}

	/**
	 * Runs on a Timer thread; restartLiveStream does nothing unless the stream is in state 185.
	 */
	private class GetStatusTimerTask extends TimerTask {
		@Override
		public void run() {
			if (m_bRestartRtsp) {
				restartLiveStream();
			}
			mCameraControl.getStatus();
		}
	}
	
	public void doPositiveClick_CamVideoSettingsDialog(int liveBitrate, int liveFramerate, int recRes
			, int recQuality, int recChunkTime, boolean cyclicRec) {
		// Live bitrate or frame rate changes always need a camera restart, and resolution or
		// quality changes need one only while recording; chunk time alone never does, so changing
		// only it leads to a status refresh after 10 s.
		CameraSettings cs = getCamSettings();
		boolean bNotRestart = true;
		
		if (liveBitrate != cs.LiveBitrate){
			bNotRestart = false;
            mCameraControl.setLiveBitrate( liveBitrate );
		}
		if (liveFramerate != cs.LiveFps){
			bNotRestart = false;
            mCameraControl.setLiveFramerate( liveFramerate );
		}
		if (recRes != cs.RecSize){
			if( m_bCamRec == true )
			{
				bNotRestart = false;
			}
            mCameraControl.setRecordingSize( recRes );
		}
		if (recQuality != cs.RecQuality){
			if( m_bCamRec == true )
			{
				bNotRestart = false;
			}
            mCameraControl.setRecordingQuality( recQuality );
		}
		if (recChunkTime != cs.RecChunkTime){
            mCameraControl.setRecordingChunkTime( recChunkTime );
		}

		if (bNotRestart){
			Timer timer = new Timer();
			timer.schedule(new GetStatusTimerTask(), 10000);				
		}
		else{
			// Power mode 4 is sent and the activity finishes, since the stream ends with the
			// restart.
			Toast.makeText(this, "Camera needs to be restarted to apply the settings.", Toast.LENGTH_SHORT).show();
            // power mode 4 restarts the camera
            mCameraControl.setPowerMode( 4 );
			finish();
		}
	}
	
	/**
	 * Scheduled in handler case 100 to run after 2 s and then every 120 s; the reply is message
	 * 920.
	 */
	private class QueryBatteryLevelTimerTask extends TimerTask {
		@Override
		public void run() {
			mCameraControl.getBatteryLevel();
		}
	}

	/**
	 * Queued by scheduleRestart to run 1.5 s after a disconnect.
	 */
	private class RestartTimerTask extends TimerTask {
		@Override
		public void run() {
			LiveFragment.this.restartLiveStream();
		}

	}

	/**
	 * Created during construction on the main thread, so it handles every camera, stream and
	 * decoder message there and drives the connection state machine.
	 */
	private final Handler m_Handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case 100: // preview started
					// Only on the first connection: the video renderer is set up with the current
					// view sizes and the connect progress dialog is dismissed.
					if (m_bFirstConn) {
						if (m_Renderer != null) {
							m_VideoRenderer = m_Renderer.getVideoRenderer();
							m_VideoRenderer.setup( m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight );
						}

						if (m_ProgressDialog != null) {
							m_ProgressDialog.cancel();
							m_ProgressDialog = null;
						}
					}
					// After a reconnect, recording status is asked for again because
					// stopLiveStream reset the local recording flag.
					if (m_iReconnectTrial > 0) {
						CameraSettings pm = mCameraControl.getCamSettings();
						mCameraControl.getRecordingStatus(pm.PreRecord);
					}
					m_iReconnectTrial = 0;
					m_iRestartLiveStream = 0;
					m_CamConnectState = 184;

					// Any earlier battery task is cancelled, so each preview start leaves one poll
					// running.
					Timer timer = new Timer();
					if (m_QueryBatteryLevelTimerTask != null) {
						m_QueryBatteryLevelTimerTask.cancel();
					}
					m_QueryBatteryLevelTimerTask = new QueryBatteryLevelTimerTask();
					timer.schedule(m_QueryBatteryLevelTimerTask, 2000, 1000*120);
					
					break;
				
				case 102: // stream closed
					finish();
					break;

				case 113: // snapshot finished
					// The snapshot file is read off the main thread, and the gallery is updated in
					// onPostExecuteSafe.
					new SnapshotCreatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
					break;

				case 112: // snapshot error
					Toast.makeText( getBaseContext(), "Failed to get snapshot", Toast.LENGTH_LONG).show();
					break;

				case 110: // firmware version received
					Bundle bundle = msg.getData();
					String installedVersion	=  bundle.getString("version");
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
					SharedPreferences.Editor editor = prefs.edit();
					// Stored for createVersionDialog to show later.
					editor.putString("wificam_version_pref", installedVersion);
					editor.commit();
					break;
					
				case 114:
				case 913:
				case 917:
					// Each of these messages marks the camera as recording.
					m_WifiCamRecButton.setBackgroundResource(R.drawable.rec_hd_stop);
					m_bCamRec = true;
					break;
					
				case 115: // start recording failed
					Toast.makeText(LiveFragment.this, "Start recording failed.", Toast.LENGTH_SHORT).show();
					m_bCamRec = false;
					break;
					
				case 116: // recording stopped
					m_WifiCamRecButton.setBackgroundResource(R.drawable.rec_hd);
					m_bCamRec = false;
					// After recording stops, the remaining recording time is requested; it comes
					// back as message 133.
					mCameraControl.getMovieMaxRecordingTime();
					break;
					
				case 117: // stop recording failed
					Toast.makeText(LiveFragment.this, "Stop recording failed.", Toast.LENGTH_SHORT).show();
					m_bCamRec = true;
					break;					

				case 118:
					if (m_ProgressDialog != null) {
						m_ProgressDialog.cancel();
						m_ProgressDialog = null;
					}
					break;
					
				case 120: // setting change failed
                    // Only the listed setting IDs show a message; any other ID fails silently.
                    int camSett = msg.getData().getInt( "wificamsetting" );
					if (camSett == 9002) {
                        Toast.makeText(getBaseContext(), "Failed to set live bitrate", Toast.LENGTH_LONG).show();
                    }
                    else if(camSett == 9001) {
                        Toast.makeText(getBaseContext(), "Failed to set live frame rate", Toast.LENGTH_LONG).show();
                    }
                    else if (camSett == 2002){
                        Toast.makeText(getBaseContext(), "Failed to set recording resolution", Toast.LENGTH_LONG).show();
                    }
                    else if(camSett == 2003) {
                        Toast.makeText( getBaseContext(),
                                        "Failed to set cyclic recording",
                                        Toast.LENGTH_LONG ).show();
                    }
                    else if(camSett == 9006) {
                        Toast.makeText( getBaseContext(),
                                "Failed to set recording quality",
                                Toast.LENGTH_LONG).show();
                    }

					break;
					
				case 121:
					break;					
				
				case 119:	// hotspot configured
					// The SSID and password held since the dialog are persisted, then the activity
					// closes.
					saveTetherDetails();
					if (m_ProgressDialog != null) {
				        	m_ProgressDialog.cancel();
				        	m_ProgressDialog = null;
				        }
					finish();
					break;
				
				case 907: // storage full
					Toast.makeText(getBaseContext(), "Camera storage full. ", Toast.LENGTH_LONG).show();
					mCameraControl.stopRecord();
					break;
					
				case 906: // battery low
					Toast.makeText(getBaseContext(), "Camera battery low. ", Toast.LENGTH_LONG).show();
					// Each message builds and shows a new dialog and keeps only the latest in
					// m_LowBatteryDialog.
					m_LowBatteryDialog = onCreateBatteryWarningDialog();
					m_LowBatteryDialog.show();
					
					break;

				case 904:
				case 905:
					Toast.makeText(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG).show();
					finish();
					break;

				case 910:
					// Acts only on a change, so repeated reports do not redraw the button.
					if( m_bCamRec == false )
					{
						m_WifiCamRecButton.setBackgroundResource(R.drawable.rec_hd_stop);
						m_bCamRec = true;
					}
					break;

				// Like case 116, but the remaining-time request is made only when recording
				// actually stops.
				case 911:
					if( m_bCamRec == true )
					{
						m_WifiCamRecButton.setBackgroundResource(R.drawable.rec_hd);
						m_bCamRec = false;
						mCameraControl.getMovieMaxRecordingTime();
					}
					break;

				case 912:
				case 914:
				case 915:
					if( m_bCamRec == true )
					{
						m_WifiCamRecButton.setBackgroundResource(R.drawable.rec_hd);
						m_bCamRec = false;
					}
					break;

				case 920: // battery level
					try {
						Bundle bundleC	= msg.getData();
						String batteryLevel	= bundleC.getString("BatteryLevel");
						// 0 full, 1 medium, 2 low, 3 or 4 empty, 5 charging; other numbers leave
						// the icon as it is, and a missing or non-numeric value throws and is
						// ignored.
						switch(Integer.parseInt(batteryLevel))
						{
							case 0:
								m_BatteryStatus.setIcon(R.drawable.battery_full);
								break;
		
							case 1:
								m_BatteryStatus.setIcon(R.drawable.battery_medium);
								break;
			
							case 2:
								m_BatteryStatus.setIcon(R.drawable.battery_low);
								break;
		
							case 3:
							case 4:
								m_BatteryStatus.setIcon(R.drawable.battery_empty);
								break;
		
							case 5:
								m_BatteryStatus.setIcon(R.drawable.battery_charging);
								break;
						}
					} catch (Exception e) {
						// ignore invalid battery level
					}
					
					break;
					
				case -4:
				case -2:
				case 500: // camera disconnected
					// Before the stream starts, a disconnect finishes the activity; states 182 and
					// 185 ignore it.
					switch( m_CamConnectState )
					{
						case 180:
                        case 181:
							finish();
							break;
							
						case 183:
						case 184:
							stopLiveStream();
							// Disconnects 1 to 5 each schedule a restart 1.5 s later; the 6th
							// toggles RTSP off and on and schedules one more; the 7th finishes,
							// unless a preview start in between resets both counters.
							if (m_iReconnectTrial < 5) {
								scheduleRestart();
								m_iReconnectTrial++;
							} else {
								if ( m_iRestartLiveStream == 0 ) {
                                    mCameraControl.rtspControl( false );
                                    mCameraControl.rtspControl( true );
									m_iRestartLiveStream ++;

									scheduleRestart();
								} else {
						            finish();
								}								
							}
							break;
							
						default:
					}
					break;
					
				case 101: // check audio status
					
					// Sets up audio at 8000 Hz mono 16-bit PCM, or the decoder alone if audio is
					// off; clearing m_bFirstConn here means case 100's first-connect setup runs
					// only if 100 arrives before 101.
					if( m_bFirstConn )
					{
						AACDecoder audioThread	=	AACDecoder.getInstance();
						if (m_AudioRenderer != null) {
							m_AudioRenderer.setParamAudioFormat( 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT );
							audioThread.setup(m_Handler, m_AudioRenderer);
						} else {
							audioThread.setup(m_Handler);
						}
						
						m_bFirstConn = false;
					}
					break;

				case 123:

					// Only raises the state from 180 or 181 and never moves it backwards.
					if( m_CamConnectState < 182 )
					{
						m_CamConnectState = 182;
					}
					break;

				case 129: // camera status received
					// Status while connecting starts the live stream and re-arms first-connect
					// setup; every status message also asks for recording status with the cached
					// PreRecord value.
					if (m_CamConnectState == 181) {
						m_CamConnectState = 182;
						// Start the live stream
						startLiveStream();

						m_bFirstConn = true;
					}
                    CameraSettings pm = mCameraControl.getCamSettings();
                    mCameraControl.getRecordingStatus( pm.PreRecord );
					break;
				
				case 133: // remaining recording time
					Bundle bundle2 = msg.getData();
					int maxRecTime = bundle2.getInt("MaxRecTime", 0);
					// The value is divided by 60 for the minutes shown, so 3599 shows 59.
					Toast.makeText(getBaseContext(), "Camera can record further " + maxRecTime/60 + " minutes.", Toast.LENGTH_LONG).show();
					
					break;

				default:
					break;
			} //end of switch
		} //end of handleMessage
	};

	/**
	 * The OK button only dismisses the dialog.
	 */
	public Dialog onCreateBatteryWarningDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setIcon(R.drawable.battery_low)
		.setMessage("Warning: Battery low")
		
		// Set the action buttons
		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) 
			{ 
				dialog.dismiss();
			}
		});
		return builder.create();
	}
	
	/**
	 * Copies the camera's latest snapshot from a temporary JPEG file into SnapshotManager, then
	 * adds its thumbnail to the gallery.
	 */
	private class SnapshotCreatingTask extends AsyncTaskSafe<Void, Void, Boolean> {

		/*
		 * This method is executed in the UI thread, with access to the activity's UI.
		 * For example, you can modify a View's properties, pop up an error message, and so on.
		 */
		@Override
		protected void onPostExecuteSafe(Boolean result) {
			// result is true only when the file was read and stored.
			if( result == true )
			{
				m_iSnapshotNum ++;  // increase latest snapshot number

				// Load snapshot from SnapshotManager and create thumbnail for gallery
				byte[] buf = m_SnapshotManager.getSnapshot( 0 );
				Bitmap thumbnail = BitmapFactory.decodeByteArray(buf, 0, buf.length);	
				// Add thumbnail to gallery
				m_ImageAdapter.addThumbnail( thumbnail );
			}
		}

		/*
		 * This method runs in a background thread and performs the image creation operation.
		 */
		@Override
		protected Boolean doInBackgroundSafe( Void... params ) {

			byte[] tmp = null;

			try{
				RandomAccessFile f = new RandomAccessFile("/sdcard/mviewRecording//tmp.jpg", "r");
				try {
					// The buffer is sized to the file length and filled with one read; a missing
					// file or any read error returns false and adds no thumbnail.
					tmp = new byte[(int)f.length()];
					f.read(tmp);
				} finally {
					// Closed in finally so the file handle is released even when the read throws.
					f.close();
				}
			}
			catch(Exception e ){
				e.printStackTrace();
				tmp = null;
			}
			
			if( tmp == null )
			{
				return false;
			}
			else
			{
				m_SnapshotManager.addSnapshot( tmp );
                return true;
			}
        }
	}
}
