/*
 * Runs a bound foreground Android service that connects to one wireless bodycam at the IP address
 * given on bind, pulls its live stream, and relays that stream to a server through an
 * RtpBroadcaster when a client asks. Clients send command Messages to IncomingHandler, which runs
 * on a private HandlerThread. Camera, stream and broadcaster events arrive as numbered Messages on
 * StatusHandler, which runs on the looper of the thread that built it in onCreate. Both handlers
 * read and write the same connection, broadcast, recording and viewer fields and report changes to
 * the last client Messenger through sendStatus. A start-broadcast command blocks its thread on a
 * lock and condition until StatusHandler marks the command complete.
 */
package com.elvenia.mobileapp.headless;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import static com.elvenia.bodycam.sdk.BodycamServiceConstants.*;

import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.Connectivity;
import com.elvenia.mobileapp.application.OncallBodycam;
import com.elvenia.mobileapp.lib.broadcaster.RtpBroadcaster;
import com.elvenia.mobileapp.lib.codec.AACDecoder;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteControl;
import com.elvenia.mobileapp.lib.externalcam.ICameraControl;
import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;
import com.elvenia.mobileapp.lib.externalcam.WirelessCamera;
import com.elvenia.mobileapp.lib.packetizer.JPEGPacketizer;
import com.elvenia.mobileapp.lib.renderer.IRenderer;
import com.elvenia.mobileapp.lib.renderer.mViewRenderer;
import com.elvenia.mobileapp.lib.streaming.SnapshotManager;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.RandomAccessFile;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/*
 * Bodycam service for handling bodycams that support RTSP streaming.
 */
public class BodycamService extends Service {

	// The local handler and thread.
    private HandlerThread mHandlerThread;
    /**
     * StatusHandler instance built in onCreate. It is handed to the camera control, each
     * WirelessCamera, each RtpBroadcaster and the AAC decoder, so all of their events end up in
     * StatusHandler.handleMessage.
     */
    private Handler mHandler;
    private static final boolean DEBUG = true;
    static final String TAG = BodycamService.class.getSimpleName();
    
    /**
     * Notification id passed to startForeground by startForegroundCompat.
     */
    private static final int BODYCAM_SERVICE_ID = 2;

    /**
     * Set by the first onBind. A later bind with a different address is refused, which keeps the
     * service on a single camera.
     */
    private String m_sIPAddress = null;
	private String m_sCamName = null;

    /**
     * Commands are received from the messaging thread and this state 
     * is maintained to track what we're doing.
     */
    private enum CommandStatus { 
    	COMMAND_IN_PROGRESS, COMMAND_COMPLETE
    };

    // State needed to coordinate commands with callbacks
    // that return status to the messenger.
    CommandStatus commandState = CommandStatus.COMMAND_COMPLETE;
    /**
     * Guards commandState. commandComplete is signalled by markCommandComplete and awaited by
     * waitForCommandCompletion on another thread.
     */
    private final Lock commandLock = new ReentrantLock();
    final Condition commandComplete = commandLock.newCondition();

    public static final String INTENT_ACTION_CONTROL_BODYCAM = "com.elvenia.mobileapp.headless.action.CONTROL_BODYCAM";
    
    public static final String Intent_Action_Device_Session_Established = "com.elvenia.mobileapp.OncallWiFiPro.action.wifi_direct_device_session_established";

    public static final String INTENT_EXTRA_CAM_IP_ADDRESS = "CAM_IP_ADDRESS";
    public static final String INTENT_EXTRA_CAM_NAME = "CAM_NAME";

    
    /* Current streaming state to the server: 170 stopped, 171 starting, 172 started. */
    private int m_BroadcastingState = BODYCAM_BROADCAST_IDLE;
    /**
     * Connection progress as this class sets it: 180 at start and after an offline event, 181 in
     * startConnectToCamera, 182 after message 129 or 123, 183 in startLiveStream and
     * restartLiveStream, 184 after message 100, and 185 in stopLiveStream. IncomingHandler rejects
     * every command while the value is below 182.
     */
    private int m_CamConnectState = 180;
    private IRenderer m_Renderer = null;
    
    /*
     * rtp data source, caller
     */
    private RtpBroadcaster m_Broadcaster = null;
    /**
     * Created anew by each startLiveStream and reused by restartLiveStream. Its video and audio
     * senders are pointed at the broadcaster's streams only while a broadcast is connected.
     */
    private WirelessCamera m_WirelessCamera = null;
    private ICameraControl mCameraControl = null; // either Diamante or Novatek
    /**
     * Set when the broadcaster reports state 8. SnapshotCreatingTask sends images through it only
     * while the broadcast is connected.
     */
    private JPEGPacketizer m_JpegSender = null;
    
    /**
     * Mirrors the camera's recording state as reported by StatusHandler events. Start and stop
     * record requests are skipped when this flag says they are not needed.
     */
    private boolean m_bCamRec = false;
    private boolean m_bServerRec = false;
    /**
     * Set true whenever this class starts the live stream; it is only read for logging in message
     * 100.
     */
    private boolean m_bFirstConn = true;
    /**
     * Incremented on message 35 and decremented on 36. It is reset to 0 by broadcast state 22 and
     * by stopLiveStream. When it drops to 0 during a broadcast, the broadcaster is told it has no
     * viewer unless server recording needs it.
     */
    private int m_iViewerNum = 0;
    /**
     * Loaded from preferences, forced false in onCreate when no default MAC is stored, and cleared
     * once the RTP stream is on.
     */
    private boolean m_bFastStart = false;
    private boolean m_bAudioEnabled = false;
    private boolean m_bUseGPS = false;
    private boolean m_bAutoServerRec = false;
    protected boolean m_bAutoCameraRec = false;
    private int m_AccountRights = 0;
    /**
     * Time of the last accepted snapshot request, used by handleSnapshotMessage to throttle
     * requests to one per 8000 ms.
     */
    private long m_lLastSnapshotTime = 0;
    private boolean m_bRestartRtsp = false;
    /**
     * Counts camera-side RTSP restarts made after the quick reconnect tries run out. It is reset
     * only by message 100.
     */
    private int m_iRestartLiveStream = 0;
    /**
     * Quick reconnect attempts since the stream last came up. Message 100 resets it.
     */
    private int m_iReconnectTrial = 0;
    private SnapshotManager m_SnapshotManager = null;
    int m_iSnapshotNum = 0;

    /*
     * Messenger for communicating with service.
     */
    Messenger mMessenger;
    /**
     * The replyTo of the latest command. sendStatus clears it after a failed send, and statuses
     * are then dropped until a new command brings a replyTo.
     */
    Messenger mClient = null;

    
    /*
     * Notification to user for service status 
     */
    MviewNotificationManager mMviewNotificationManager;

    /**
     * Holds only the latest pending restart. Each scheduler cancels the previous task first, so
     * overlapping disconnects lead to one restart.
     */
    private RestartTimerTask m_RestartTimerTask;
	private QueryBatteryLevelTimerTask m_QueryBatteryLevelTimerTask;
	
    /**
	 * Class TimerTask to restart the stream if requested and poll the camera status.
	 * 
	 */
	private class GetStatusTimerTask extends TimerTask {
		
		/**
		 * Runs on a Timer thread. It restarts the stream if m_bRestartRtsp is set, then asks the
		 * camera for its status.
		 */
		public void run() {
			if(m_bRestartRtsp){
				restartLiveStream();
			}
			
			mCameraControl.getStatus();		
		}
	}

	/**
	 * Class TimerTask to restart stream when disconnected
	 * 
	 */
	private class RestartTimerTask extends TimerTask {
		
		/**
		 * Runs on the Timer thread one second after scheduling. restartLiveStream acts only when
		 * the state is 185, so a restart that fires after the stream is already back does nothing.
		 */
		public void run() {
				
			if(DEBUG) Log.d(TAG,"restart stream.");
				restartLiveStream();
		}
	}
	/**
	 * Class TimerTask to fetch battery level
	 * Start fetch on start connection.
	 */
	private class QueryBatteryLevelTimerTask extends TimerTask {
		
		/**
		 * The catch keeps an exception from ending the Timer's thread, which would stop the
		 * two-minute battery polling.
		 */
		public void run() {
			try{
			if(DEBUG) Log.d(TAG,"check battery.");
			if(mCameraControl!=null)
				mCameraControl.getBatteryLevel();
			}catch(Exception e)
			{
				if(DEBUG) 
					{
					Log.e(TAG,e.getMessage());
					}
			}
		}
	}
	
    /**
     * Handler that receives updates from the ICameraControl instance.
     */
    class StatusHandler extends Handler {
    	
        /**
         * Binds to the looper of the constructing thread. onCreate uses this constructor, so
         * StatusHandler runs on the service's main thread, not on the HandlerThread used by
         * IncomingHandler.
         */
        StatusHandler() {
            super();
        }
    	
        /**
         * @param looper
         */
        StatusHandler(Looper looper) {
			super(looper);
		}
        
        /**
         * Checks status when receiving messages from the target and invokes
         * helper functions as needed.
         */
        @Override
        public void handleMessage(Message msg) {
        	// Any exception thrown by a case is logged with its stack trace and the message is
        	// dropped instead of propagating on the looper thread.
        	try{
        		
	            switch (msg.what) {
	            
				// The live stream is up (logged as start rendering). If a broadcast is being
				// prepared, it starts now. If one is already connected, as after a reconnect, the
				// new WirelessCamera's senders are wired to the existing broadcaster streams. The
				// counters reset so a later disconnect gets fresh retries.
				case 100:
					if (DEBUG)
						Log.d(TAG, "start rendering " + m_bFirstConn);
					if (m_BroadcastingState == BODYCAM_BROADCAST_PREPARING) {
						startBroadcastToServer();
					} else if (m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED) {
						m_WirelessCamera.setupVideoSender(m_Broadcaster
								.getVideoStream());
						m_WirelessCamera.setupAudioSender(m_Broadcaster
								.getAudioStream());
					}
					m_iReconnectTrial = 0;
					m_iRestartLiveStream = 0;
					m_CamConnectState = 184;

					// Battery is polled first after 2000 ms, then every 120000 ms. Cancelling the
					// previous task keeps only one poll schedule active even when the stream comes
					// up repeatedly.
					Timer QueryBattery = new Timer();
					if(m_QueryBatteryLevelTimerTask!=null)
						m_QueryBatteryLevelTimerTask.cancel();
					m_QueryBatteryLevelTimerTask = new QueryBatteryLevelTimerTask();
					QueryBattery.schedule(m_QueryBatteryLevelTimerTask, 2000,120000);
					break;
					
				// Messages 114 and 117 both report recording and set the flag, even if it was
				// already set.
				case 114:
					if(DEBUG) Log.d(TAG,"CAM_MESSAGE_RECORDING_START " );
					
					sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_IS_RECORDING);
			    	m_bCamRec = true;
					break;
				case 117:
					sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_IS_RECORDING);
			    	m_bCamRec = true;
					break;
				case 115:
					sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
			    	m_bCamRec = false;
					break;
				// Disconnect handling depends on how far the connection had got. At 180 or 181 it
				// is reported as a connection failure. At 183 or 184 the stream is stopped and
				// recovery starts. At 182, 185 or other values the message is only logged.
				case -4:
				case -2:
				case 500:
					if (DEBUG)
						Log.d(TAG, "Camera disconnected " + m_CamConnectState);
					switch (m_CamConnectState) {
					case 180:
					case 181:
						sendStatus(MSG_BODYCAM, -1, ERROR_BODYCAM_CONNECTION_FAILED);
						break;
					case 183:
					case 184:
						
						stopLiveStream();

						// While a broadcast is connected and the camera isn't recording, local
						// recording is started so the footage is kept during the outage.
						if (m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED 
								&& m_bCamRec == false) {
							if (DEBUG)
								Log.d(TAG,
										"start record on our camera when current mode is broadcasting.");
							mCameraControl.startRecord();
						}

						if (DEBUG)
							Log.d(TAG, "+++++++++++ STOP LIVE STREAM " + m_iReconnectTrial);
						
						/*
						 * If we haven't tried too many times, set a timer to restart the live stream 
						 */
						if (m_iReconnectTrial < 5) {
							
							// Worked trace with no message 100 in between: disconnects with
							// m_iReconnectTrial at 0 to 4 each schedule a restart one second
							// later, making five quick retries. The sixth disconnect toggles
							// camera RTSP off and on once and schedules one more restart. The
							// seventh reports ERROR_BODYCAM_CONNECTION_FAILED.
							Timer RestartTimer = new Timer();
							if(m_RestartTimerTask!=null)
								m_RestartTimerTask.cancel();
							m_RestartTimerTask = new RestartTimerTask();
							RestartTimer.schedule(m_RestartTimerTask, 1000);
							if(DEBUG) Log.d(TAG,"reconnect stream " + m_iReconnectTrial);
							m_iReconnectTrial++;
						} else {
							if (m_iRestartLiveStream == 0) {
								if (DEBUG)
									Log.d(TAG, "+++++++++++ RESTART DMF");
								// Turns the camera's RTSP off and back on before the final restart
								// attempt. After that, m_iRestartLiveStream stays 1 until the
								// stream comes up again.
								mCameraControl.rtspControl(false);
								mCameraControl.rtspControl(true);

								m_iRestartLiveStream++;

								Timer RestartTimer = new Timer();
								if(m_RestartTimerTask!=null)
									m_RestartTimerTask.cancel();
								m_RestartTimerTask = new RestartTimerTask();
								RestartTimer.schedule(m_RestartTimerTask, 1000);
							} else {
								if (DEBUG)
									Log.d(TAG, "+++++++++++ DMF is off");
								sendStatus(MSG_BODYCAM, -1, ERROR_BODYCAM_CONNECTION_FAILED);
							}
						}
						break;
					default:
						if (DEBUG)
							Log.d(TAG,
									"Camera disconnected -> do nothing ... state "
											+ m_CamConnectState);
						break;
					}
					break;
				// Messages 912, 914 and 915 send a not-recording status only when the flag was
				// set, so repeated events do not produce duplicate statuses.
				case 912:
					if(DEBUG) Log.d(TAG,"CAM_MESSAGE_NOVATEK_SDCARD_NOT_FOUND");
					if (m_bCamRec) {
						m_bCamRec = false;
						sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
					}
					break;
				case 914:
					if (m_bCamRec) {
						m_bCamRec = false;
						sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
					}
					break;
				case 915:
					if (m_bCamRec) {
						m_bCamRec = false;
						sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
					}
					break;
				case 906:
					{
						Toast.makeText(
								getBaseContext(),
								"Camera battery low. ", Toast.LENGTH_LONG).show();
						
					}
					break;
				// Storage is full. A connected broadcast is ended first, and then camera recording
				// is stopped.
				case 907:
					Toast.makeText(
							getBaseContext(),
							"Camera storage full. ", Toast.LENGTH_LONG).show();
					// Disconnect
					if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
						{
							stopBroadcastToServer();
						}
					mCameraControl.stopRecord();
					break;
				// After reporting the stop, the camera is asked for its remaining recording time,
				// which arrives later as message 133.
				case 116:
					if(DEBUG) Log.d(TAG,"CAM_MESSAGE_RECORDING_STOP " );
					sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
			    	m_bCamRec = false;
					//Query max remaining time
					mCameraControl.getMovieMaxRecordingTime();
					break;
					
				// A recording status is sent only on a change from not recording, so repeated
				// capture events are silent.
				case 910:
	 				if(DEBUG) Log.d(TAG,"CAM_MESSAGE_CAPTURE_CCD" );
	 				if(!m_bCamRec){
						sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_IS_RECORDING);
				    	m_bCamRec = true;
					}
					break;
				case 911:
					if(DEBUG) Log.d(TAG,"CAM_MESSAGE_CAPTURE_CANCEL" );
					if(m_bCamRec)
					{
			    		m_bCamRec = false;
						sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
						mCameraControl.getMovieMaxRecordingTime();
					}
					break;
				case 913:
				case 917:
					if(DEBUG) Log.d(TAG,"recording started on camera" );
			    	m_bCamRec = true;
					sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_IS_RECORDING);
					break;
				// The value is treated as seconds and divided by 60 with integer division, so 150
				// shows as 2 minutes. A missing key gives 0.
				case 133:{
					
					int maxtime = msg.getData().getInt(
							"MaxRecTime", 0);					
					
					Toast.makeText(
							getBaseContext(),
							"Camera can record further " + maxtime / 60 + " minutes.",
							Toast.LENGTH_LONG).show();
					}
					break;

				// Raises the state to at least 182 so commands are accepted. For example, 181
				// becomes 182, while 184 is left as it is.
				case 123:
					// Set this to avoid losing stream connections
					if(m_CamConnectState<182) m_CamConnectState = 182;
					break;
				// A missing or non-numeric battery string makes parseInt throw, and the exception
				// is swallowed here.
				case 920:
					try{
		    			Integer.parseInt(msg.getData().getString("BatteryLevel"));
					}catch(Exception e){
					}
	    			
					break;
				// Stores the camera's version string in default preferences under
				// wificam_version_pref.
				case 110:{
					
					String strDate = msg.getData().getString("version");
					
		    	    SharedPreferences prefs = PreferenceManager
		    	    		.getDefaultSharedPreferences(getBaseContext());
		    	    SharedPreferences.Editor prefsEditor = prefs.edit();
		    	    prefsEditor.putString("wificam_version_pref", strDate);
		    	    prefsEditor.commit();
					}
					break;
			    
				case 102:
					if(DEBUG) Log.d(TAG,"CAM_MESSAGE_START_PREVIEW_FAIL");
					sendStatus(MSG_BODYCAM, -1, ERROR_BODYCAM_CONNECTION_FAILED);
					break;
					
				case 112:
					if(DEBUG) Log.d(TAG,"snapshot failed");
					sendStatus(MSG_BODYCAM_SNAPSHOT, -1, SNAPSHOT_FAILED);
					break;

				case 121:
					if(DEBUG) Log.d(TAG,"camera setting updated");
					break;

				// Maps known setting-failure codes to toasts. Any other code is ignored.
				case 120:
					switch (msg.getData().getInt("wificamsetting")) {
					case 2002:
						Toast.makeText(getBaseContext(),
								"Failed to set recording resolution", Toast.LENGTH_LONG).show();
						break;
					case 2003:
						Toast.makeText(getBaseContext(),
								"Failed to set cyclic recording", Toast.LENGTH_LONG).show();
						break;
					case 9001:
						Toast.makeText(getBaseContext(),
								"Failed to set live frame rate", Toast.LENGTH_LONG).show();
						break;
					case 9002:
						Toast.makeText(getBaseContext(),
								"Failed to set live bitrate", Toast.LENGTH_LONG).show();
						break;
					case 9006:
						Toast.makeText(getBaseContext(),
								"Failed to set recording quality", Toast.LENGTH_LONG).show();
						break;
					}
					break;
					
				// Acts only at state 181, so a repeated firmware status after connection does not
				// restart the stream. For cameras that isMatrixCamera accepts, the state moves to
				// 182 but no stream starts here. For other cameras, the live stream starts and the
				// client gets BODYCAM_READY.
				case 129:
					if(m_CamConnectState == 181)
					{
						m_CamConnectState = 182;
						if (!OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext())))
						{
							if(DEBUG) Log.d(TAG,"CAM_MESSAGE_FIRMWARE_VERSION_STATUS");
							startLiveStream();
							m_bFirstConn = true;
							sendStatus(MSG_BODYCAM, -1, BODYCAM_READY);
						}
					}
					else
					{
						if(DEBUG) Log.d(TAG,"CAM_MESSAGE_FIRMWARE_VERSION_STATUS ignored");
					}
					break;

				// Starts the live stream unless it is starting or up, and marks the broadcast as
				// preparing so the later message 100 calls startBroadcastToServer.
				case 140:
					if(m_CamConnectState != 183 && m_CamConnectState != 184)
					{
						startLiveStream();
						m_bFirstConn = true;
						m_BroadcastingState = BODYCAM_BROADCAST_PREPARING;
					}
					break;

				// Ends a connected broadcast before stopping the live stream, so the senders are
				// detached while the broadcaster still exists.
				case 141:
					if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
					{
						stopBroadcastToServer();
					}
					stopLiveStream();
					break;

				case 902:
				case 903:
					if(DEBUG) Log.d(TAG,"camera info " + msg.what);
					break;
					
				// Wires audio into a connected broadcast and sets up the shared AAC decoder to
				// report through mHandler.
				case 101:
					if (m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED) {
						m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
					}
					AACDecoder.getInstance().setup(mHandler);
					break;
	
				// Progress reported by RtpBroadcaster through mHandler. States 4 and 6 attach the
				// video and audio senders, 8 captures the JPEG sender, 13 marks the broadcast
				// connected, and 24 returns it to idle.
				case 30:
					switch (msg.getData().getInt("BroadcastState")) {
					case 4:
						if(m_WirelessCamera!=null)
							m_WirelessCamera.setupVideoSender(m_Broadcaster.getVideoStream());
						break;
					case 6:
						if(m_WirelessCamera!=null)
							m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
						break;
					case 8:
						m_JpegSender = m_Broadcaster.getJpegStream();
						break;
					case 13:
						{
						if(DEBUG) Log.d(TAG, "BROADCAST_INFO_RTP_STREAM_ON " + m_bFastStart);
						// The broadcast becomes connected only if a WirelessCamera exists. Either
						// way the pending command is completed, which releases the IncomingHandler
						// thread blocked in waitForCommandCompletion.
						if(m_WirelessCamera!=null)
						{
							m_BroadcastingState = BODYCAM_BROADCAST_CONNECTED;
							sendStatus(MSG_BODYCAM_BROADCAST, -1, BODYCAM_BROADCAST_CONNECTED);

							SharedPreferences settings = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor prefsEditor = settings.edit();
							// Records that a fast start has happened, and m_bFastStart is cleared
							// for the rest of this service instance.
							prefsEditor.putBoolean("wificam_fast_started_pref", true);
							prefsEditor.commit();
							m_bFastStart = false;

							if (m_bUseGPS) {
								m_Broadcaster.startGPSUpdates(getApplicationContext());
							}
							if (m_bAutoServerRec) {
								m_Broadcaster.SendRecordRequest();
							}
						}
						markCommandComplete();
						break;
						}
					case 22:
						m_iViewerNum = 0;
						break;
					case 24:
						{
				    	// A broadcast that ends while still preparing also completes the pending
				    	// command. Without this, a failed start would leave the command thread
				    	// waiting.
				    	if(m_BroadcastingState == BODYCAM_BROADCAST_PREPARING)
				    	{	
				    		markCommandComplete();
				    	}
						m_BroadcastingState = BODYCAM_BROADCAST_IDLE;
						sendStatus(MSG_BODYCAM_BROADCAST, -1, BODYCAM_BROADCAST_IDLE);
						break;
						}
					}
					break;
					
				case 34:
					if(DEBUG) Log.d(TAG, "take snapshot");
					takeSnapshot();
					break;

				// Server recording started. The broadcaster is told it has a viewer and a snapshot
				// is requested, which later reaches the server through message 113.
				case 37:
					{
					sendStatus(MSG_BODYCAM_SERVER_REC, -1, BODYCAM_SERVER_RECORD_STARTED);
			    	m_bServerRec = true;					
					m_Broadcaster.setHasViewer(true);
		    		//Get a snapshot and send if there's a viewer
					takeSnapshot();
					break;
					}					
				// Server recording failed. The viewer flag is dropped only when no live viewer
				// remains.
				case 39:
					sendStatus(MSG_BODYCAM_SERVER_REC, -1, BODYCAM_SERVER_RECORD_FAILED);
			    	m_bServerRec = false;
					if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED && m_iViewerNum==0)
					{
						m_Broadcaster.setHasViewer(false);
					}
					break;	
	    	
	    	// A viewer joined. The count and the notification text are updated, and a connected
	    	// broadcaster is told it has a viewer.
	    	case 35:{
		    	if (DEBUG) Log.d(TAG,"CAM_MESSAGE_WEBSOCKET_AUD_CLIENT_CONNECT ");
		    		++m_iViewerNum;
					   mMviewNotificationManager.UpdateNotification("("+m_sCamName+") live streaming has been started , Viewers: " + m_iViewerNum);
					   if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
					   {
						 m_Broadcaster.setHasViewer(true);
					   }
					 }
				break;
	    	
	    	// A viewer left. The broadcaster is told it has no viewer only when the count reaches
	    	// 0.
	    	case 36:{
		    	if (DEBUG) Log.d(TAG,"CAM_MESSAGE_WEBSOCKET_AUD_CLIENT_DISCONNECT ");
		    		--m_iViewerNum;
					   mMviewNotificationManager.UpdateNotification("("+m_sCamName+") live streaming has been started , Viewers: " + m_iViewerNum);
					   if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
					     {
						   if(m_iViewerNum==0)
						   {
								m_Broadcaster.setHasViewer(false);
						   }
					     }
	    			}
		    	break;

			// The camera's snapshot file is read and forwarded on a pool thread. SNAPSHOT_SUCCEED
			// is sent right away without waiting for that task.
			case 113:{

				SnapshotCreatingTask task = new SnapshotCreatingTask(); 
				task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				
				sendStatus(MSG_BODYCAM_SNAPSHOT, -1, SNAPSHOT_SUCCEED);
			}
			break;
			// Camera offline. Setting the state back to 180 lets the next onBind start a new
			// connection.
			case 904:
			case 905:{
    			Toast.makeText(getBaseContext(),
        				"Camera is offline. ",
        				Toast.LENGTH_LONG).show();
				sendStatus(MSG_BODYCAM, -1, ERROR_BODYCAM_OFFLINE);
				m_CamConnectState = 180;				

			}
			break;
			}
	    	}catch(Exception e)
			{
				if(DEBUG) Log.e(TAG,"Error: " + e.getMessage() + "\nStack trace: " + Log.getStackTraceString(e));
			}
		}
	}

	

    /**
     * Sends the current device status to the registered client.
     */
    private void sendStatus(int nSource, int nCommand, int nStatus) {
    	
        // Packs the status as what = nSource, arg1 = nCommand and arg2 = nStatus. With no client
        // the status is dropped. A RemoteException drops the client, so later statuses are lost
        // until a new replyTo arrives.
        if(mClient != null)
        {
            try
            {
                Message msg = Message.obtain(null, nSource, nCommand, nStatus);
                mClient.send(msg);
            }
            catch(RemoteException e)
            {
                // Handle the error
                mClient = null;
            }
        }
    }

    /**
     * Blocks until the pending command is marked complete.
     * The device isn't running commands concurrently; operations are handled serially.
     */
    private void waitForCommandCompletion(){
    	
    	// Runs on the IncomingHandler thread. It is woken only when StatusHandler calls
    	// markCommandComplete on another thread, so calling it on StatusHandler's own thread would
    	// never return. An interrupt ends the wait early.
    	commandLock.lock();
    	// The in-progress state is set by markCommandInProgress before the command starts.
    	// markCommandComplete changes it only from in-progress, and signalAll wakes this loop.
    	try {
			while(commandState != CommandStatus.COMMAND_COMPLETE){
				commandComplete.await();
			}
		} catch (InterruptedException e) {
    		
		}
    	commandLock.unlock();
    	
    }

    /**
     * Marks command completed and wakes up any waiting thread.
     * If a command is in progress, this sets the state from COMMAND_IN_PROGRESS to
     * COMMAND_COMPLETE.
     */
    private void markCommandComplete(){
    	
    	commandLock.lock();
    	// Only an in-progress state is flipped, but signalAll is sent in either case, so a woken
    	// waiter rechecks the state.
    	if(commandState == CommandStatus.COMMAND_IN_PROGRESS){
			commandState = CommandStatus.COMMAND_COMPLETE;
    	}
    	commandComplete.signalAll();
    	commandLock.unlock();
    }

    /**
     * Marks a command as in progress before it is started.
     */
    private void markCommandInProgress(){
    	// Has to run before the action whose completion it tracks. If a completion arrived first,
    	// this would overwrite COMPLETE and the later wait would never end.
    	commandLock.lock();
    	commandState = CommandStatus.COMMAND_IN_PROGRESS;
    	commandLock.unlock();
    }
    
    /**
     * Handler of incoming messages.
     */
    class IncomingHandler extends Handler {
        IncomingHandler(Looper looper) {
			super(looper);
		}

	    /**
	     * Command messages are received and dispatched for execution.
	     */
		@Override
	    public void handleMessage(Message msg) {   
	    	
	        // The replyTo is stored before the state check, so even a rejected command receives
	        // its error.
	        if(msg.replyTo != null)
	        {
	            mClient = msg.replyTo;
	        }
	        // Below 182 every command is rejected, including the status query.
	        if(m_CamConnectState < 182)
	        {
	    		sendStatus(MSG_BODYCAM, -1, ERROR_BODYCAM_NOT_CONNECTED);
	        }
	        else
	        {
	        	switch (msg.what) {
	        	case MSG_BODYCAM_BROADCAST:{
	        		
	        		handleBroadcastMessage(msg);
	        		
	        	}
	        	break;
	        	
	        	case MSG_BODYCAM_SERVER_REC:{
	        		
	        		handleServerRecordMessage(msg);
	        		
				}
				break;

	        	case MSG_BODYCAM_REC:{
	        		
	        		handleRecordMessage(msg);
	        	}
	        	break;

	        	case MSG_BODYCAM_SNAPSHOT:{
	        		
	        		handleSnapshotMessage(msg);
	        	}
	        	break;

	        	case MSG_BODYCAM:{
	        		
	        		handleBodycamMessage(msg);
	        	}
	        	break;

	        	default:
	        		super.handleMessage(msg);
	        		break;
	        	}
	        }
	    }
    }
	
	/**
	 * Handle recording message
	 */
	private void handleRecordMessage(Message msg){
		if(msg.replyTo != null)
        {
        	mClient = msg.replyTo;
        }
		// Once the broadcast state is past PREPARING, camera recording can't be toggled. Otherwise
		// arg2 1 starts recording and 2 stops it, each only when m_bCamRec shows a change is
		// needed; other values are ignored.
		if(m_BroadcastingState > BODYCAM_BROADCAST_PREPARING)
			{
				int duration = Toast.LENGTH_SHORT;
				Toast toast = Toast.makeText(getBaseContext(), "Recording is started and can't be changed while broadcasting.", duration);
				toast.show();
		}
		else
		{			
			
			switch (msg.arg2) {
				case 1:
					if(m_bCamRec ==false)
						mCameraControl.startRecord();
					break;
				case 2:
					if(m_bCamRec ==true)
					mCameraControl.stopRecord();
					break;
				}
		}
	}
	
	/**
	 * Handle server recording message
	 */
	private void handleServerRecordMessage(Message msg){
		if(msg.replyTo != null)
        {
        	mClient = msg.replyTo;
        }

		// Server recording commands are accepted only while connected. Otherwise
		// ERROR_INVALID_STATE is sent, echoing the request's what and arg1.
		if(m_BroadcastingState != BODYCAM_BROADCAST_CONNECTED)
		{
			sendStatus(msg.what, msg.arg1, ERROR_INVALID_STATE);
		}
		else
		{
		switch (msg.arg2) {
			case 1:
				// Only the request is sent here. The started or failed status comes back later as
				// message 37 or 39.
				if(m_bServerRec == false)
				{
					m_Broadcaster.SendRecordRequest();
				}
				break;
			case 2:
				if(m_bServerRec == true)
				{
					{
						// Stop is reported right away, without waiting for the server, and the
						// viewer flag is dropped if nobody is watching.
						m_Broadcaster.SendStopRecordRequest("Oncall WiFi Pro", " ", " ");
						m_bServerRec = false;
			    		sendStatus(MSG_BODYCAM_SERVER_REC, -1, BODYCAM_SERVER_RECORD_STOPPED);
						if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
						{
							if(m_iViewerNum==0)
							{
								m_Broadcaster.setHasViewer(false);
							}
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Handle messages dealing with snapshots.
	 */
	private void handleSnapshotMessage(Message msg){
		if(msg.replyTo != null)
        {
        	mClient = msg.replyTo;
        }
		
		//Check we've received the connected state and handle this message right
        if(m_CamConnectState == 184)
        {
            long time = System.currentTimeMillis();
            if(time - m_lLastSnapshotTime > 8000)
            {
            	takeSnapshot();
                m_lLastSnapshotTime = time;
            }
        }
	}

	/*
	 * create a snapshot thumbnail for the view.
	 */
	private class SnapshotCreatingTask extends AsyncTaskSafe<Void, Void, Boolean> {

		/**
		 * Reads files/tmp.jpg from app storage into one buffer. Any read error leaves the buffer
		 * null and returns false, so nothing is stored or sent.
		 */
		@Override
		protected Boolean doInBackgroundSafe(Void... params) {
			
			byte[] mSnapshot = null;
			try {
	            String componentsPath = BodycamService.this.getFilesDir().getAbsolutePath();
	            RandomAccessFile file = new RandomAccessFile(componentsPath+"/tmp.jpg", "r");
	            mSnapshot = new byte[(int)file.length()];
	            file.read(mSnapshot);
	            file.close();
	        } catch (Exception ex) {
				ex.printStackTrace();
	        } 
			if(mSnapshot==null) 
				{
				return false;
				}

			// If JPG viewer is connected, send a JPG image
			m_SnapshotManager.addSnapshot(mSnapshot);
			
			Log.d(TAG,"send jpeg " + m_JpegSender);
			
			if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED &&
					m_JpegSender!=null)
				{
						m_JpegSender.sendImage(mSnapshot);
				}
			
			return true;

		}

		/**
		 * On the UI thread after success, the snapshot count is raised and the manager's entry at
		 * index 0 is decoded.
		 */
		@Override
		protected void onPostExecuteSafe(Boolean result) {
			if(result == true)
			{
				m_iSnapshotNum++;
	            byte[]mSnapshot = m_SnapshotManager.getSnapshot(0);
	            BitmapFactory.decodeByteArray(mSnapshot, 0, mSnapshot.length);
			}
		}

	}
	
	/*
	 * For take a snap click
	 */
	public void takeSnapshot()
	{
		//Snap image with wirelesscam
		mCameraControl.takeSnap();
	}

    /**
     * Handle bodycam messages.
     */
    private void handleBodycamMessage(Message msg){

        // arg2 3 replays three statuses in order: camera recording, server recording and broadcast
        // state. A broadcast state outside the three known values sends no broadcast status.
        if(msg.replyTo != null)
        {
        	mClient = msg.replyTo;
        }

        switch (msg.arg2) {
	        
        case 3:
			{
				if(m_bCamRec)
					sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_IS_RECORDING);
				else
					sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
				if(m_bServerRec)
					sendStatus(MSG_BODYCAM_SERVER_REC, -1, BODYCAM_SERVER_RECORD_STARTED);
				else
					sendStatus(MSG_BODYCAM_SERVER_REC, -1, BODYCAM_SERVER_RECORD_STOPPED);
				if(m_BroadcastingState == BODYCAM_BROADCAST_IDLE)
					sendStatus(MSG_BODYCAM_BROADCAST, -1, BODYCAM_BROADCAST_IDLE);
				else if(m_BroadcastingState == BODYCAM_BROADCAST_PREPARING)
					sendStatus(MSG_BODYCAM_BROADCAST, -1, BODYCAM_BROADCAST_PREPARING);
				else if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
						sendStatus(MSG_BODYCAM_BROADCAST, -1, BODYCAM_BROADCAST_CONNECTED);
			}
			break;
        }
    }
    
    /**
	 * Change broadcasting state
	 */
	private void handleBroadcastMessage(Message msg){
        // arg2 1 requests a broadcast start and 2 requests a stop. Other values are ignored.
        switch (msg.arg2) {
        case 1:
            // Without network connectivity the request fails at once, and the state is left
            // unchanged.
            if (!ApplicationObserver.getInstance().checkNetworkConnectivity(getApplicationContext())) {
                sendStatus(MSG_BODYCAM, -1, ERROR_NO_CONNECTIVITY);
                break;
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            int AccountRights = prefs.getInt("account_rights_pref", 0);
            // Bit 0x10 of the stored account rights is required. For example, rights 0x13 pass,
            // while 0x0F gives ERROR_NOT_AUTHORISED.
            if((AccountRights&0x10)==0){
				
				// status no permission,
	        	sendStatus(MSG_BODYCAM, -1, ERROR_NOT_AUTHORISED);
	        	// do nothing
				break;
			}else if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
			{
				// Already connected: the connected status is repeated and no second broadcaster is
				// created.
				sendStatus(MSG_BODYCAM_BROADCAST, -1, BODYCAM_BROADCAST_CONNECTED);
			}
			else
			{
				// If the camera is already recording, broadcasting starts at once. Otherwise
				// recording is requested first. When preRecordStatus() is 0, the live stream is
				// stopped and restarted one second later. Message 100 then starts the broadcast,
				// because the state is 171 by then.
				// Set before the one-second restart can deliver message 100, so that message sees
				// 171 and calls startBroadcastToServer.
				m_BroadcastingState = BODYCAM_BROADCAST_PREPARING;
				// Marked before any start call, so a completion that StatusHandler delivers
				// quickly can't be overwritten afterwards.
				markCommandInProgress();
				if(m_bCamRec)
				{
					if(DEBUG) Log.d(TAG,"start broadcasting new rtp.");
					startBroadcastToServer();
				}
				else
				{
					{
						if(DEBUG) Log.d(TAG,"start camera record");
						
						mCameraControl.startRecord();

						if(mCameraControl.preRecordStatus() == 0)
							{
						// stop stream temporarily to avoid queue up lots of data.
						stopLiveStream();
						//broadcasting will start after camera is recording started.
								
						final Timer m_Timer = new Timer();
						// Replaces any pending restart, so only one one-second restart follows
						// this stop.
						if(this.m_RestartTimerTask!=null)
							this.m_RestartTimerTask.cancel();
						this.m_RestartTimerTask = new RestartTimerTask();
						m_Timer.schedule(this.m_RestartTimerTask, 1000);
							}
						else
						{
							startBroadcastToServer();
						}
					}
				}
				// Blocks this handler thread until broadcast state 13 or 24 arrives. If neither
				// arrives, later commands queue behind this one.
				waitForCommandCompletion();
			}
			break;
       
		// Stop applies only to a connected broadcast. In any other state it is ignored without a
		// status.
		case 2:
			if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
			{
				stopBroadcastToServer();
			}
			break;
		}
	}
	
	/**
	 * Stops broadcasting to the server and reports the new state.
	 */
	public void stopBroadcastToServer(){

		// Senders are detached before the broadcaster ends, so no frames are handed to a finished
		// broadcast.
		if(m_WirelessCamera != null)
		{
			m_WirelessCamera.setupVideoSender(null);
			m_WirelessCamera.setupAudioSender(null);
		}

		if (m_Broadcaster != null) {
			m_Broadcaster.endBroadcasting();
			// Cleared so the next start builds a fresh RtpBroadcaster.
			m_Broadcaster = null;
		}

		// Auto server recording implies the server was recording, so a stopped status is sent in
		// that case too.
		if(m_bAutoServerRec == true || m_bServerRec == true)
		{
   			sendStatus(MSG_BODYCAM_SERVER_REC, -1, BODYCAM_SERVER_RECORD_STOPPED);
			m_bServerRec = false;
		}
    				
		m_BroadcastingState = BODYCAM_BROADCAST_IDLE;
		sendStatus(MSG_BODYCAM_BROADCAST, -1, BODYCAM_BROADCAST_IDLE);
		
		// Camera recording is stopped whenever a broadcast ends while the flag is set, including
		// recording started by handleBroadcastMessage.
		if(m_bCamRec == true)
		{
			mCameraControl.stopRecord();
		}
	}
	
	/**
	 * request 
	 */
	public void startBroadcastToServer() {
		// Needs the current WirelessCamera for its SDP and config, so the live stream must have
		// been started first. The broadcaster reports progress to mHandler as message 30.
		m_Broadcaster = new RtpBroadcaster(
				m_WirelessCamera.getSDP(),
				mHandler,
				PreferenceManager.getDefaultSharedPreferences(this));
		m_Broadcaster.setConfig(m_WirelessCamera.getConfig());
		m_Broadcaster.beginBroadcasting();
	}	
	
    /**
     * Error handling in onBind needed to support bound service
     * Bodycam Service must only support 1 bodycam.
     * 
     */
    @Override
    public IBinder onBind(Intent intent) {
    	
    	
        final String ipAddress = intent.getStringExtra(INTENT_EXTRA_CAM_IP_ADDRESS);
        final String cameraName = intent.getStringExtra(INTENT_EXTRA_CAM_NAME);
        
    	// Refuses a second camera by returning a null binder. The same address, or the first bind,
    	// is accepted.
    	if(m_sIPAddress != null && !m_sIPAddress.equals(ipAddress)){
    		
    		Log.e(TAG, "Already connected with bodycam = " + m_sIPAddress +
    				". Only support one bodycam at time.");
    		
    		return null;
    	}
    	
    	m_sIPAddress = ipAddress;
    	m_sCamName = cameraName;
        
        // Connects only from 180, so a rebind while connected reuses the existing connection. A
        // bind after an offline event reconnects.
        if(m_CamConnectState==180)
            startConnectToCamera();
        
        // Return the interface
        return mMessenger.getBinder();
    }
    
    /**
     * Stops broadcasting, recording and the live stream when the service is unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
    	
        // Pending restart and battery timers are cancelled, so no Timer thread touches the camera
        // after unbinding.
        if(m_RestartTimerTask!=null) m_RestartTimerTask.cancel();
        if(m_QueryBatteryLevelTimerTask!=null) m_QueryBatteryLevelTimerTask.cancel();
        // After unbound, anything un-saved is useless
        if(m_BroadcastingState > BODYCAM_BROADCAST_PREPARING)
        {
        	stopBroadcastToServer();
        }
		if(m_bCamRec)
		{
			mCameraControl.stopRecord();
			m_bCamRec = false;
		}
		
        stopLiveStream();
        
        if (m_Renderer != null)
    		m_Renderer.release();
        
        // Service.onUnbind returns false by default, so onRebind is not requested.
        return super.onUnbind(intent); // for bound-started service.
    }
	
    /**
     * Loads settings and starts the service components.
     */
	@Override
	public void onCreate() {

        // Update preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	    // Must be set before startForegroundCompat and startConnectToCamera use its notifications.
	    mMviewNotificationManager = MviewNotificationManager.getInstance(getApplicationContext());
		prefs.getInt("account_rights_pref", 0);
		m_bFastStart = prefs.getBoolean("wificam_fast_start_pref", false);
		m_bAudioEnabled = prefs.getBoolean("wificam_enable_audio_pref", false);
		String mac = prefs.getString("wificam_default_mac_pref", "");
		// Fast start needs a default MAC. An empty stored MAC turns it off.
		if(mac.isEmpty())
			m_bFastStart = false;
		String accountName = prefs.getString("username_pref", "");
		m_bUseGPS = prefs.getBoolean("wificam_gps_broadcast_pref", false);
        m_bAutoServerRec = prefs.getBoolean("wificam_autorec_broadcast_pref",false);
        m_bAutoCameraRec = prefs.getBoolean("wificam_auto_local_rec_broadcast_matrix_pref",false);
        m_AccountRights = prefs.getInt("account_rights_pref", 0);
	    
        m_SnapshotManager = SnapshotManager.getInstance();
        m_SnapshotManager.setCurrentViewAccount(accountName);

        // Start up Handler/Messaging components
        mHandlerThread = new HandlerThread("LocalServiceThread");
        mHandlerThread.start();
        // Commands run on the HandlerThread's looper, separate from StatusHandler's thread, so a
        // command blocked in waitForCommandCompletion does not stop the status events that
        // complete it.
        mMessenger = new Messenger(new IncomingHandler(mHandlerThread.getLooper()));
        mHandler = new StatusHandler();

        // Initialises the shared renderer with all three flags false and starts it. onUnbind
        // releases it.
        disableVideoPreview();

        try {
            // Both lookups share one try, so startForeground and stopForeground are either both
            // found or both null.
            mStartForeground = getClass().getMethod("startForeground", mStartForegroundSignature);
            mStopForeground = getClass().getMethod("stopForeground", mStopForegroundSignature);
        } catch (NoSuchMethodException e) {
            mStopForeground = null;
            mStartForeground = null;
        }
        // onCreate throws only if neither startForeground nor setForeground is found.
        try {
            // Throws only when neither startForeground nor setForeground can be found.
            mSetForeground = getClass().getMethod("setForeground", mSetForegroundSignature);
        } catch (NoSuchMethodException e) {
            if (mStartForeground == null)
                throw new IllegalStateException("OS doesn't have Service.startForeground OR Service.setForeground!");
        }

        startForegroundCompat();
	}

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Assumes onBind created a camera control. The HandlerThread is stopped after it, and
        // HandlerThread.quit drops any messages still queued.
        mCameraControl.close();
        mCameraControl = null;
        mHandlerThread.quit();
        stopForegroundCompat();
    }

    /**
     * Disables the preview window when running headless on the bodycam.
     */
    private void disableVideoPreview() {
        m_Renderer = mViewRenderer.getInstance();
        m_Renderer.initialize(false, false, false);
        m_Renderer.play();
    }
	
	/**
	 * 
	 * Start Connect camera
	 */
	public void startConnectToCamera() {
		// Moving the state to 181 lets the firmware status (message 129) advance the connection.
		// The control type is chosen by the isMatrixCamera preference check.
		m_CamConnectState = 181;
		
		Log.d(TAG,"startConnectToCamera " + m_sIPAddress);
        mMviewNotificationManager.UpdateNotification("("+m_sCamName+") has been connected.");
		
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		if(OncallBodycam.isMatrixCamera(prefs))
			{
			mCameraControl = new DiamanteControl(m_sIPAddress);
			}
		else 
			{
			mCameraControl = new NovatekControl(m_sIPAddress);
			}

		/*
		 * Get firmware version of the back end camera.
		 */
		
		mCameraControl.setHandler(mHandler, this.getApplicationContext(), true);
		// The handler is set before the requests, so their replies reach StatusHandler. The
		// firmware reply is what moves the state past 181.
		mCameraControl.getFirmwareVersion();
		mCameraControl.getStatus();
		mCameraControl.startViewFinder(true);

		// The live bitrate comes from the current connectivity, as chosen by
		// Connectivity.GetApplicableBitRate.
		mCameraControl.setLiveBitrate(Connectivity.GetApplicableBitRate(getBaseContext()).ApplicableBitRate);
	}

	/**
	 * Starts the live stream from the camera.
	 */
	public void startLiveStream() {
        // Each call builds a new WirelessCamera that reports to mHandler, and message 100 follows
        // when the stream is up. The state is set to 183 so a disconnect during startup triggers
        // recovery.
        mMviewNotificationManager.UpdateNotification("("+m_sCamName+") live streaming has been started , Viewers: " + m_iViewerNum);
		m_CamConnectState = 183;
		m_WirelessCamera = new WirelessCamera(m_sIPAddress, "/live",
				PreferenceManager.getDefaultSharedPreferences(this));
		m_WirelessCamera.setHandler(mHandler);
		m_WirelessCamera.startLiveConnect();
	}

	/**
	 * Stops the live stream from the camera.
	 */
	public void stopLiveStream() {

        mMviewNotificationManager.UpdateNotification("("+m_sCamName+") live streaming has been stopped");
		// The viewer count is reset and the state set to 185, which restartLiveStream requires.
		// Senders are detached only during a connected broadcast, and a set recording flag is
		// cleared and reported.
		m_iViewerNum = 0;
		m_CamConnectState = 185;
		if(m_WirelessCamera != null)
		{
			if(m_BroadcastingState == BODYCAM_BROADCAST_CONNECTED)
			{
				m_WirelessCamera.setupVideoSender(null);
				m_WirelessCamera.setupAudioSender(null);
			}
			m_WirelessCamera.stopPreview();
		}
		if(m_bCamRec == true)
		{
			m_bCamRec = false;
			sendStatus(MSG_BODYCAM_REC, -1, BODYCAM_NOT_RECORDING);
		}

		if(DEBUG) Log.d(TAG,"stopLiveStream: m_CamConnectState " + m_CamConnectState);
	}
	
	/**
	 * Restarts the live stream if it has been stopped.
	 */
	public void restartLiveStream() {
		
		if(DEBUG) Log.d(TAG,"restartLiveStream: m_CamConnectState " + m_CamConnectState);
		// Restarts only from 185, reusing the existing WirelessCamera. Any other state, for
		// example 184 after a successful reconnect, is left alone.
		if(m_CamConnectState==185)
		{
			m_CamConnectState = 183;
			if(m_WirelessCamera!=null) 
				m_WirelessCamera.startLiveConnect();
			if(DEBUG) Log.d(TAG,"restartLiveStream: m_CamConnectState " + m_CamConnectState);
		}
	}
    
    /**
     * Invocation via reflection of {@code startForeground()} or {@code setForeground()}.
     * @param m method to invoke.
     * @param args arguments to pass to the method.
     */
    void invokeMethod(Method m, Object[] args) {
        // Exceptions thrown by the invoked method, and access errors, are swallowed, so a failed
        // foreground call is not reported.
        try {
            m.invoke(this, args);
        } catch (InvocationTargetException e) {
        } catch (IllegalAccessException e) {
        }
    }
    
    // Fields for the legacy API used to support {@code startForeground()}
    // when it is not available in the framework.
    private static final Class<?>[] mSetForegroundSignature = new Class[] {boolean.class};
    /**
     * These parameter lists match startForeground(int, Notification) and stopForeground(boolean)
     * for the reflective lookup in onCreate.
     */
    private static final Class<?>[] mStartForegroundSignature = new Class[] {int.class, Notification.class};
    private static final Class<?>[] mStopForegroundSignature = new Class[] {boolean.class};
    private Method mSetForeground;
    private Method mStartForeground;
    private Method mStopForeground;
    /**
     * The argument arrays are reused by each call and refilled before every invoke.
     */
    private Object[] mSetForegroundArgs = new Object[1];
    private Object[] mStartForegroundArgs = new Object[2];
    private Object[] mStopForegroundArgs = new Object[1];
    // end fields for legacy API for startForeground/setForeground
    
    /**
     * Compatibility wrapper for {@code Service.startForeground(int, Notification)}.
     * It uses {@code startForeground()} if it can find it, otherwise {@code setForeground()}.
     */
	void startForegroundCompat() {
    	// Send an intent to listeners that the session has been established
    	Intent SessionEstablishedIntent = new Intent();
    	// The session-established broadcast goes out before the service enters the foreground, on
    	// every call.
    	SessionEstablishedIntent.setAction(Intent_Action_Device_Session_Established);
    	sendBroadcast(SessionEstablishedIntent);
        // Prefers startForeground with BODYCAM_SERVICE_ID and the live notification, and falls
        // back to setForeground(true) only when that method wasn't found.
        if (mStartForeground != null) {
            mStartForegroundArgs[0] = BODYCAM_SERVICE_ID;
            mStartForegroundArgs[1] = mMviewNotificationManager.getLiveNotification();
            invokeMethod(mStartForeground, mStartForegroundArgs);
        } else {
            mSetForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }

    void stopForegroundCompat() {
        // If we have the new stopForeground API, then use it.
    	mMviewNotificationManager.CancelNotification();
        if (mStopForeground != null) {
            mStopForegroundArgs[0] = Boolean.TRUE;
            invokeMethod(mStopForeground, mStopForegroundArgs);
        } else {
            // Fall back on the old API.
            mSetForegroundArgs[0] = Boolean.FALSE;
            invokeMethod(mSetForeground, mSetForegroundArgs);
        }
    }
	
    /**
	 * @return the current camera settings reported by the
	 * camera controller.
	 */
	public CameraSettings getCamSettings(){
		// Delegates to the camera control, which exists only after startConnectToCamera has run
		// and before onDestroy.
		return mCameraControl.getCamSettings();
	}
	
}
