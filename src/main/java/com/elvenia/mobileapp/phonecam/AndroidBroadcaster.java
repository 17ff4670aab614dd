/*
 * Streams the phone camera and microphone to a server through a RawBroadcaster, and adds
 * snapshots, server-side recording, chat, GPS and compass data to the stream. onStart sizes the
 * preview, either at once or through GetWindowSizeAsyncTask. The surface callbacks then open the
 * camera on a handler thread and start broadcasting. RawBroadcaster reports its progress as
 * messages to m_Handler, which drive the UI, reconnection and shutdown. onPreviewFrame throttles
 * frames into the H264 encoder and passes snapshot requests to JPEGEncodingTask. Shutdown runs
 * stopActivity, endBroadcasting, stopBroadcasting and StopBroadcastingAsyncTask, then
 * updateMetaData, which shows one RecordingDialog per server recording before finish().
 */
package com.elvenia.mobileapp.phonecam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.GPSTracker;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.MviewConstant;
import com.elvenia.mobileapp.lib.WebAPI;
import com.elvenia.mobileapp.lib.WebService;
import com.elvenia.mobileapp.lib.broadcaster.Model.ServerRecording;
import com.elvenia.mobileapp.lib.broadcaster.RawBroadcaster;
import com.elvenia.mobileapp.lib.codec.AMREncoder;
import com.elvenia.mobileapp.lib.codec.H264Encoder;
import com.elvenia.mobileapp.lib.codec.JPEGEncoder;
import com.elvenia.mobileapp.lib.streaming.ChatManager;
import com.elvenia.mobileapp.lib.ui.CustomKeyboard;
import com.elvenia.mobileapp.lib.ui.VerticalSeekBar;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The activity itself is the listener for every callback it uses: camera frames, sensors,
 * location, surface, clicks, touches, gallery taps and the zoom slider. All of this state
 * therefore sits in one instance, shared by the UI thread, the camera callback thread and the
 * background tasks.
 */
public class  AndroidBroadcaster extends AppCompatActivity implements Camera.PreviewCallback,
    SensorEventListener , LocationListener, SurfaceHolder.Callback, View.OnClickListener,
    View.OnTouchListener, AdapterView.OnItemClickListener, SeekBar.OnSeekBarChangeListener
{
    static {
        // Runs once when the class loads, so support-library vector drawables can be loaded from
        // resources before any instance inflates its layout or menu.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    private static final String TAG = "AndroidBroadcaster";
    private LayoutInflater m_LayoutInflater;
    /**
     * Chooses between WebAPI and WebService for geo-tagging and recording metadata calls;
     * loadSettings reads it, defaulting to true.
     */
    private boolean m_bUseWebAPI;
    /**
     * surfaceCreated and surfaceChanged both set this, so surfaceChanged only calls startCamera
     * when surfaceCreated has not already done so; surfaceDestroyed clears it.
     */
    public boolean m_bSurfaceCreated = false;
    /**
     * Mode 1 gates the chat, snapshot and recording buttons and location uploads; surfaceChanged
     * only starts a broadcast while the mode is 0.
     */
    public int m_iBroadcastingMode = 0; // 0: idle, 1: broadcasting, 3: stopping or reconnecting
    public boolean m_bMuteAudio = false;
    public boolean m_bUseDefaultRecName = false;
    public String m_sDefaultRecName = "";
    public boolean m_bIsChatOn = false;
    /**
     * Single NV21 buffer queued to the camera, sized width*height*3/2 in startCamera, e.g. 640x480
     * gives 460800 bytes; the H264 encoder reads it in onPreviewFrame.
     */
    public byte[] m_PreviewVideoBuffer = null;
    /**
     * Same size as the preview buffer; a frame is copied here for JPEG encoding, so the camera can
     * refill the preview buffer while the snapshot task still reads the copy.
     */
    public byte[] m_JPEGFrameBuffer = null;
    // Default thumbnail size for the snapshot grid
    public int m_iThumbnailWidth = 120;
    public int m_iThumbnailHeight = 80;
    /**
     * Recording whose details the current RecordingDialog collects; updateMetaData sets it and
     * doPositiveClick_RecordingDialog reads its two recording ids.
     */
    public ServerRecording m_ServerRec = null;
    int m_iZoomvalue = 0;
    boolean m_bIsSamsungCamera = false;     // samsung camera does not have zoom capability
    int contentViewTop=0;
    /**
     * Placeholders only; initLayout overwrites both with the real display size before setupSurface
     * uses them.
     */
    private int m_iDisplayWidth = 1280;
    private int m_iDisplayHeight = 800;
    /**
     * Either the title bar height cached in the "titlebar_height" preferences or the value
     * measured by GetWindowSizeAsyncTask; onStart compares it with the visible frame top.
     */
    private int m_iStatusHeight = 0;
    private boolean m_bUseGPS = false;
    private boolean m_bZoomVisible = false;
    private MenuItem m_BroadcasterStatus = null;
    private MenuItem m_ViewerStatus = null;
    private MenuItem m_AudioStatus = null;
    private MenuItem m_Locationstatus = null;
    private int m_CurrSnapshotViewing = -1;     // Index of the snapshot the user is currently viewing
    private Button m_SnapshotButton = null;
    private Button m_ChatButton = null;
    private Button m_RecordingButton = null;
    private SurfaceView m_CameraView = null;
    private int m_iNumFocusAreas = 0;
    private VerticalSeekBar m_ZoomSeekBar = null;
    private Button m_PlusButton = null;
    private Button m_MinusButton = null;
    private SurfaceHolder m_SurfaceHolder = null;
    private RawBroadcaster m_RawBroadcaster = null;
    private SharedPreferences m_SharedPreferences = null;
    private GPSTracker m_GPSTracker = null;
    private SensorManager m_SensorManager = null;            // Sensor manager using to collect accelerometer data
    private Sensor m_SensorAccelerometer = null;                    // Accelerometer sensor for rotation information
    private Sensor m_SensorMagnetometer = null;                     // Magnetometer sensor for rotation information
    /**
     * Index passed to Camera.open; startCamera sets it to the first camera facing the wanted way,
     * and it keeps its old value when no camera matches.
     */
    private int m_iCameraId = 0;
    private int m_iVideoEnc = 2;            // default is H264
    /**
     * loadSettings sets this to 1 on every path, so the selected audio encoder preference never
     * changes it.
     */
    private int m_iAudioEnc = 1;
    /**
     * 1 for a mobile network connection, 2 for any other active connection; it picks which set of
     * video preferences loadSettings reads.
     */
    private int m_iProfileId = 0;
    /**
     * Derived from the bitrate in loadSettings, not read from the framerate preference.
     */
    private int m_iVidFramerate = 10;
    private int m_iVidBitrate = 192000;
    private int m_iAudBitrate = 24000;
    private int m_iAudSamplerate = 8000;
    /**
     * Raised and lowered by messages 35 and 36 and shown in the viewer menu item; reset to 0
     * whenever a broadcast is torn down for a reconnect or a stop.
     */
    private int m_iNumVievers = 0;
    private boolean m_bUseFrontCam = false;
    private boolean m_bAutoRecord = false;
    private String m_sUsername = "";
    /**
     * Upper end of the zoom range; it stays 0 when the camera has no zoom, so slider and zoom keys
     * then always map to zoom 0.
     */
    private int m_iMaxZoomValue = 0;
    /**
     * Actual camera preview size chosen in startCamera; m_iEncVidWidth/Height below are the size
     * the H264 encoder outputs, set from preferences.
     */
    private int m_iVideoWidth = 0;
    private int m_iVideoHeight = 0;
    private int m_iEncVidWidth = 320;
    private int m_iEncVidHeight = 240;
    private YuvImage m_YUVImage = null;
    private Camera m_Camera = null;
    private CountDownTimer m_ZoomTimoutTimer = null;
    /**
     * Process-wide encoder singletons; stopBroadcasting stops them, and startMviewBroadcaster only
     * re-initialises them when asked to, so a reconnect reuses their state.
     */
    private H264Encoder m_VideoProcessing = H264Encoder.getInstance();
    private JPEGEncoder m_JPEGEncoder = JPEGEncoder.getInstance();
    private AMREncoder m_AudioProcessing = AMREncoder.getInstance();
    /**
     * Encoded JPEG snapshots, newest first, because JPEGEncodingTask inserts at index 0; initial
     * capacity 10, growing by 10.
     */
    private Vector<byte[]> m_SnapshotVector = new Vector<>(10,10);
    /**
     * Time of the last frame sent to the encoder; onPreviewFrame only encodes once more than
     * m_iFramerateInMilis ms have passed since it.
     */
    private long m_lLastReceivedFrame = 0;
    /**
     * Minimum gap between encoded frames, computed as 1000 / framerate - 2 in loadSettings, e.g.
     * 10 fps gives 98 ms and 8 fps gives 123 ms.
     */
    private int m_iFramerateInMilis = 99;
    /**
     * True once the video encoder is ready; stopBroadcasting only stops the encoder while this is
     * set. The audio flag below works the same way.
     */
    private boolean m_bVideoEncInit = false;
    private boolean m_bAudioEncInit = false;
    /**
     * Snapshot request flag that the button, the camera key and messages 34 and 37 raise;
     * onPreviewFrame acts on it only while m_bSendingSnapshot is false, and JPEGEncodingTask
     * clears both.
     */
    private boolean m_bTakeSnapshot = false;
    private boolean m_bSendingSnapshot = false;
    /**
     * m_bServerRecording means a recording has been requested; m_bServerRecordingStarted means
     * message 37 confirmed it. The recording button's behaviour depends on both.
     */
    private boolean m_bServerRecording = false;
    private boolean m_bServerRecordingStarted = false;
    /**
     * Set at the start of stopActivity so that onStop and surfaceDestroyed do not stop the
     * activity a second time; onStart clears it.
     */
    private boolean m_bOnStoppingActivity = false;
    /**
     * Number of snapshots stored so far; showSnapshotView rejects any gallery index at or above
     * it.
     */
    private  int m_iSnapshotNum = 0;
    private ImageAdapter m_ImageAdapter = null;
    private GridView m_Gallery = null;
    private int m_GalleryItemBackground = 0;
    /**
     * Failed window measurements so far; once it reaches 3, GetWindowSizeAsyncTask accepts
     * whatever it measured.
     */
    private int m_iCreateSurfaceTrial = 0;
    /**
     * Number of server recordings read from RawBroadcaster in endBroadcasting, and the next one
     * updateMetaData will ask about.
     */
    private int m_ServerRecNum = 0;
    private int m_ServerRecIdx = 0;
    private SimpleDateFormat m_PostFormater = new SimpleDateFormat("HH:mm:ss");
    private CameraHandlerThread mThread = null;
    private CustomChatAdapter m_CustomChatAdapter = null;
    private SimpleDateFormat m_ChatDateFormater = new SimpleDateFormat("HH:mm");
    /**
     * Progress dialog shown while reconnecting; a broadcasting-began message (state 13) dismisses
     * and clears it.
     */
    private ProgressDialog m_ProgressDialog = null;
    private boolean m_bShowQuickGuideChecked = false;
    /**
     * Non-null while an automatic reconnect is pending; onPreviewFrame skips encoding during that
     * time, and state 13 cancels it.
     */
    private CountDownTimer m_ReconnectTimer = null;
    private int m_iReconnecting = 0; // use m_iReconnecting with 2 meaning.
    // 1st, it is retry times,
    // 2nd, it indicates reconnection is processing. If 2nd mission do not need, m_iReconnecting
    // should be zero, otherwise it is 1
    private boolean m_bAudioEnabled = true;
    private int m_iAutoReconnect = 0;   // auto-reconnect period in milliseconds
    private boolean m_bChatEnabled = false;
    private boolean m_bCompassEnabled = false;
    private Location m_LastLocation = null;
    private int m_SensorCount = 0;  // counts sensor events between rotation updates
    /**
     * Placeholder colours; loadSettings replaces both with black at an alpha taken from the chat
     * transparency preference.
     */
    private int m_ChatBgColor = Color.rgb(247, 161, 59);
    private int m_ChatOtherBgColor = Color.rgb(68,68,68);
    private int m_ChatFontSize = 16;
    private ListView m_ChatListView = null;
    /**
     * Traffic totals copied from RawBroadcaster in endBroadcasting and shown in the session toast
     * in onStop.
     */
    private int m_iByteSent = 0;
    private int m_iByteReceived = 0;
    /**
     * Latest compass angles in degrees, written by onSensorChanged and read by SendGeoDataTask
     * when a snapshot is geo-tagged.
     */
    private AndroidBroadcaster.RotationInfo m_RotationInfo = new AndroidBroadcaster.RotationInfo();
    /**
     * onCreate sets this to true and stopBroadcasting clears it, so connection errors arriving
     * after a stop no longer start a reconnect.
     */
    private boolean m_bCanRetry = false;
    /**
     * Created with the no-argument constructor while the activity is being built on the main
     * thread, so it runs on the UI looper. RawBroadcaster and CustomKeyboard both receive it and
     * post their events here. Any exception raised while handling a message is logged and
     * swallowed, so one failed UI update does not crash the activity.
     */
    private Handler m_Handler = new Handler() {
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 30: { // broadcast state
                        Bundle data = msg.getData();
                        // Sub-state of message 30, read from the "BroadcastState" bundle key.
                        int broadcast_state = data.getInt("BroadcastState");
                        //set up status message
                        switch (broadcast_state) {
                            // Runs for the first connection and again after each successful
                            // reconnect. Cancelling the reconnect timer resumes frame encoding in
                            // onPreviewFrame; the optional features below (auto record, GPS,
                            // compass, chat adapter) are started again each time.
                            case 13: // broadcasting began
                                if (m_ReconnectTimer != null) {
                                    m_ReconnectTimer.cancel();
                                    m_ReconnectTimer = null;
                                }
                                if (m_ProgressDialog != null) {
                                    if (m_ProgressDialog.isShowing()) {
                                        m_ProgressDialog.dismiss();
                                    }
                                    m_ProgressDialog = null;
                                }
                                Toast.makeText(AndroidBroadcaster.this, "Broadcasting", Toast.LENGTH_SHORT).show();
                                m_iBroadcastingMode = 1;
                                m_RecordingButton.setClickable(true);
                                playSound(R.raw.start_broadcast_sound);
                                m_BroadcasterStatus.setIcon(R.drawable.broadcaster_button);
                                // The cast only works if the broadcaster_button drawable is an
                                // animation list; starting it animates the status icon.
                                AnimationDrawable datafetching = (AnimationDrawable) m_BroadcasterStatus.getIcon();
                                datafetching.start();
                                if (m_bAutoRecord) {
                                    startServerRecording();
                                }
                                if (m_bUseGPS) {
                                    startGPSUpdates();
                                    adjustGpsIndicator();
                                }
                                if (m_bCompassEnabled) {
                                    startSensorService();
                                }

                                // The quick guide check runs at most once per activity instance,
                                // on the first successful connection.
                                if (!m_bShowQuickGuideChecked) {
                                    checkStartQuickGuide();
                                    m_bShowQuickGuideChecked = true;
                                }
                                // The adapter wraps ChatManager's shared message list, so messages
                                // received before the chat window opens still appear in it.
                                if (m_bChatEnabled) {
                                    // Create the chat adapter once broadcasting has started
                                    m_CustomChatAdapter = new CustomChatAdapter(AndroidBroadcaster.this, R.layout.chat,
                                            ChatManager.getInstance().m_ChatMessages);
                                }
                                break;
                            case 6: // audio ready to start
                                // Audio capture and encoding start only when the broadcaster
                                // reports that it is ready for audio, not when the broadcast
                                // begins.
                                m_AudioProcessing.startListenToMicrophone();
                                m_AudioProcessing.startEncoding();

                                Toast.makeText(AndroidBroadcaster.this, "Prepare audio for broadcasting ", Toast.LENGTH_SHORT).show();
                                break;
                            case 22: // reconnect finished
                                // Marks the reconnect as finished, so the next lost connection can
                                // start a new ReconnectingAsyncTask.
                                if (m_iReconnecting > 0) {
                                    m_iReconnecting--;
                                }
                                break;
                            case 24: // broadcasting ended
                                // Broadcasting ended resets the mode to idle; surfaceChanged can
                                // then start a fresh broadcast.
                                if (m_iBroadcastingMode > 0) {
                                    m_iBroadcastingMode = 0;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                    case 31: { // broadcast error
                        Bundle data = msg.getData();
                        // Error code from the "BroadcastError" bundle key; authentication and
                        // server connect failures stop the broadcast without retrying.
                        int error_code = data.getInt("BroadcastError");
                        switch (error_code) {
                            case -5: // authentication failure
                                Toast.makeText(AndroidBroadcaster.this, "Authentication failed. Please check your username and password.", Toast.LENGTH_LONG).show();
                                new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case -7: // server connect failure
                                Toast.makeText(AndroidBroadcaster.this, "Failed to connect to server. Please check your account/server settings", Toast.LENGTH_LONG).show();
                                new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                break;
                            case -3: // connection lost
                                // A lost connection is only retried when an auto-reconnect period
                                // is set and retries are still allowed; otherwise the broadcast
                                // stops.
                                if (m_iAutoReconnect > 0 && m_bCanRetry) {  // we must retry if there is network
                                    if (m_ReconnectTimer == null) {
                                        // One timer covers the whole reconnect window: for a 60 s
                                        // setting it shows a countdown toast about every 10 s,
                                        // then stops broadcasting if state 13 has not cancelled
                                        // it. Later connection-lost errors reuse the running
                                        // timer.
                                        m_ReconnectTimer = new CountDownTimer(m_iAutoReconnect, 10000) {
                                            @Override
                                            public void onTick(long millisUntilFinished) {
                                                Toast.makeText(AndroidBroadcaster.this, "Trying to reconnect  " + millisUntilFinished / 1000 + "s", Toast.LENGTH_LONG).show();
                                            }

                                            @Override
                                            public void onFinish() {
                                                Toast.makeText(AndroidBroadcaster.this, "Stop reconnecting", Toast.LENGTH_LONG).show();
                                                new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                            }
                                        };
                                        m_ReconnectTimer.start();
                                    }
                                    Log.e(TAG, "BROADCAST_ERROR code: CONNECTION_LOST " + m_iReconnecting);
                                    // m_iReconnecting at 0 means no reconnect is in flight, so
                                    // only the first lost-connection error starts a
                                    // ReconnectingAsyncTask.
                                    if (m_iReconnecting==0) {
                                        m_iReconnecting ++;
                                        new ReconnectingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                } else {
                                    new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                }
                                break;
                            case -2: // connection failed
                                Log.e(TAG, "BROADCAST_ERROR code: CONNECTION_FAILED " + m_iReconnecting);
                                // A failed reconnect attempt lowers the counter and, at zero,
                                // starts the next attempt. Unlike connection lost, this does not
                                // check m_iAutoReconnect; attempts go on until the timer's
                                // onFinish or stopBroadcasting clears m_bCanRetry.
                                if (m_bCanRetry) {
                                    if (m_iReconnecting > 0) {
                                        m_iReconnecting--;
                                    }
                                    if (m_iReconnecting==0) {
                                        m_iReconnecting ++;
                                        new ReconnectingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    break;
                    case 33: { // stop activity
                        // Stop requests coming from the broadcaster go through the same background
                        // stop task as the error paths.
                        new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    }
                    break;
                    case 32: { // chat message received
                        Bundle data = msg.getData();
                        String chat_msg = data.getString("ChatMessage");
                        // A chat message pops up as a toast only while the chat window is closed;
                        // the list is refreshed in both cases.
                        if (!m_bIsChatOn) {
                            Toast.makeText(AndroidBroadcaster.this, chat_msg, Toast.LENGTH_LONG).show();
                        }
                        updateChatList();
                    }
                    break;
                    case 71: { // send chat message
                        Bundle data = msg.getData();
                        String chat_msg = data.getString("ChatMessage");
                        // Message 71 carries the text to send in the "ChatMessage" key, the same
                        // key incoming chat messages use.
                        sendChatMessage(chat_msg);
                    }
                    break;
                    case 34: // take snapshot
                        // start snapshot task, or ignore it if one is in progress
                        if (!m_bTakeSnapshot && !m_bSendingSnapshot) {
                            m_bTakeSnapshot = true;
                        }
                        break;
                    case 35: // viewer joined
                        // The viewer count text lives in the TextView that onCreateOptionsMenu set
                        // as the menu item's action view.
                        m_iNumVievers++;
                        playSound(R.raw.on_air);
                        ((TextView)m_ViewerStatus.getActionView()).setText(m_iNumVievers+" Viewers");
                        break;
                    case 36: // viewer left
                        m_iNumVievers--;
                        ((TextView)m_ViewerStatus.getActionView()).setText(m_iNumVievers+" Viewers");
                        break;
                    case 37: // server recording started
                        // If the user cancelled the request before the server confirmed it,
                        // m_bServerRecording is already false, so the new recording is discarded
                        // at once.
                        if (m_bServerRecording) {
                            m_bServerRecordingStarted = true;
                            m_RecordingButton.setBackgroundResource(R.drawable.rec_stop_small);
                            m_bTakeSnapshot = true;   // make recording more obvious for web users
                        } else {
                            m_RawBroadcaster.SendDiscardRecordRequest();
                        }
                        break;
                    case 39: // server recording failed
                        // Clears both recording flags, so the next button press requests a new
                        // recording.
                        m_bServerRecording = false;
                        m_bServerRecordingStarted = false;
                        break;
                    default:
                        break;
                }
            } catch(Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        }
    };

    /**
     * Static, so it is set once per process when the class loads, not per activity;
     * beginBroadcasting gets it as the start time, and onStop measures the session length from it.
     */
    public static long gSystemTime = System.currentTimeMillis();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // initLayout has to run before the toolbar lookup below, because it calls setContentView.
        super.onCreate(savedInstanceState);

        initLayout();

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Broadcaster");
        m_bIsSamsungCamera = Build.MODEL.toLowerCase().contains("ek-gc");
        // Allows reconnects for this activity instance until stopBroadcasting clears the flag.
        m_bCanRetry = true;
    }

    /*
    quick way of computing window rect scaled by some factor to fit
    in a screen rect of given size while maintaining aspect ratio.
     */
    float aspectCorrectScaleForRect(float sw, float sh, float rw, float rh ) {
        // use the bigger aspect ratio, which corresponds to the smaller scale factor.
        float screenAspect = sw / sh;
        float rectAspect = rw / rh;
        float scaleFactor;
        // A wider screen is limited by height, otherwise by width. Example: sw 640, sh 720, rw
        // 960, rh 720 gives screenAspect 0.89, below 1.33, so the scale is 640/960 = 0.667.
        if (screenAspect > rectAspect) {
            // screen is wider than rect, so scale by height
            scaleFactor = sh / rh;
        } else {
            // else screen is narrower than rect, so scale by width
            scaleFactor = sw / rw;
        }
        return scaleFactor;
    }

    /**
     * Top of the visible display frame, meaning the space taken above the window content; onStart
     * and GetWindowSizeAsyncTask read the same value directly.
     */
    int getStatusBarHeight() {
        Rect rectgle= new Rect();
        Window window= getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        int statusBarHeight= rectgle.top;
        return statusBarHeight;
    }

    /**
     * Sizes the preview layout and SurfaceView, then registers the surface and touch callbacks.
     * Surface events start the camera, so this must run before the camera can start.
     */
    private void setupSurface() {
        int top_margin = 0;
        int left_margin = 0;
        int width;
        int height;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            // Portrait mode uses the full width at 4:3, e.g. width 720 gives height 540, with no
            // margins.
            width = m_iDisplayWidth;
            height =  width * 3/4;
        } else {
            int toolbar_top_height = findViewById(R.id.toolbar_top).getHeight();
            int statusHeight=getStatusBarHeight();
            // Landscape keeps 600 px of width off the preview area and takes the status bar and
            // toolbar off the height before fitting a 4:3 rectangle.
            int sw = m_iDisplayWidth - 600;
            int sh = m_iDisplayHeight - statusHeight - toolbar_top_height;
            // calibrate window height to be a multiple of 3 to ease quarter screen calculations
            int rh = sh - (sh%3);
            // 4:3 ratio
            int rw = (rh*4)/3;
            float scaleFactor = aspectCorrectScaleForRect(sw, sh, rw, rh);
            // Example with a 1240x800 display, status 24, toolbar 56: sw 640, sh 720, rh 720, rw
            // 960, scale 0.667, height 480, width 640 minus (480 % 4 = 0) = 640, top margin
            // (720-480)/2 = 120, left margin 0.
            height = (int)(rh * scaleFactor);
            height -= (height % 3);
            width = (int)(rw * scaleFactor);
            width -= ((int)(rh*scaleFactor)) % 4;
            top_margin = (sh - height)/2;
            left_margin = (sw - width)/2;
        }
        RelativeLayout previewLayout = (RelativeLayout) findViewById(R.id.VideoPreviewLayout);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) previewLayout.getLayoutParams();
        params.height = height;
        params.width = width;
        params.topMargin = top_margin;
        params.leftMargin = left_margin;
        previewLayout.setLayoutParams(params);
        FrameLayout.LayoutParams viewParams = new FrameLayout.LayoutParams(width, height);
        m_CameraView.setLayoutParams(viewParams);
        Log.i(TAG, "Surface View layout w " + width + " h " + height + " status " + m_iStatusHeight);
        m_SurfaceHolder = m_CameraView.getHolder();
        m_SurfaceHolder.addCallback(this);
        m_CameraView.setOnTouchListener(this);
        // Thumbnails get half the width left beside the preview, minus 50 px, at 4:3; with the
        // example above, (1240-640)/2-50 = 250 wide and 187 high.
        m_iThumbnailWidth = (m_iDisplayWidth-width)/2 - 50;
        m_iThumbnailHeight = m_iThumbnailWidth * 3 / 4;
        if (m_ImageAdapter != null)
            m_ImageAdapter.setThumbnailSize(m_iThumbnailWidth, m_iThumbnailHeight);
    }

    /**
     * Keeps the status menu items so the handler and settings code can change their icons; the
     * viewer count is a plain TextView action view that messages 35 and 36 update.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.broadcaster_menu, menu);
        m_BroadcasterStatus = menu.findItem(R.id.Broadcaststatus);
        m_AudioStatus = menu.findItem(R.id.Audiostatus);
        m_ViewerStatus = menu.findItem(R.id.Viewerstatus);
        m_Locationstatus = menu.findItem(R.id.Locationstatus);

        TextView textview = new TextView(this);
        textview.setText("0 Viewers");
        textview.setTextColor(ContextCompat.getColor(getBaseContext(), R.color.ash_mots));
        m_ViewerStatus.setActionView(textview);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // The home arrow ends the broadcast at once, without the confirmation dialog that
                // the back key shows.
                endBroadcasting();
                break;
            case R.id.Audiostatus:
                // Muting is only possible when audio is enabled in settings; the icon and the
                // encoder's mute state are switched together.
                if (m_bAudioEnabled) {
                    if (m_bMuteAudio) {
                        m_AudioStatus.setIcon(R.drawable.microphone_small);
                        m_bMuteAudio = false;
                    } else {
                        m_AudioStatus.setIcon(R.drawable.microphone_mute);
                        m_bMuteAudio = true;
                    }
                    m_AudioProcessing.muteAudio(m_bMuteAudio);
                }
                break;
            case R.id.QuickBroadcastingGuide:
                showQuickStartGuide();
                break;
        }

        return true;
    }

    /**
     * Removes any guide dialog already tagged "broadcastquickstartdialog" in the same transaction,
     * so only one is shown; the back stack entry lets the back key close it.
     */
    private void showQuickStartGuide() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("broadcastquickstartdialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        AndroidBroadcaster.QuickStartDialog newFragment = AndroidBroadcaster.QuickStartDialog.newInstance();
        newFragment.show(ft, "broadcastquickstartdialog");
    }

    /**
     * Full-screen style dialog that only shows the quick start layout; it has no buttons of its
     * own in code.
     */
    public static class QuickStartDialog extends DialogFragment {
        public static QuickStartDialog newInstance() {
            return new QuickStartDialog();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Dialog dialog = new Dialog(getActivity(), R.style.DialogCustomTheme);
            dialog.setContentView(R.layout.start_guide_broadcasting);
            return dialog;
        }
    }

    /**
     * Records the display size, inflates the main layout and wires the buttons and the snapshot
     * gallery. setupSurface and startCamera later use the views it looks up.
     */
    private void initLayout() {
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        m_iDisplayWidth = size.x;
        m_iDisplayHeight = size.y;
        setContentView(R.layout.broadcaster_main);

        m_CameraView = (SurfaceView) findViewById(R.id.VideoPreview);
        m_SnapshotButton = (Button)findViewById(R.id.SnapshotButton);
        m_ChatButton = (Button)findViewById(R.id.ChatButton);
        m_SnapshotButton.setOnClickListener(this);
        m_ChatButton.setOnClickListener(this);

        m_RecordingButton = (Button)findViewById(R.id.RecordingButton);
        m_RecordingButton.setOnClickListener(this);

        // The zoom views are only looked up when m_bIsSamsungCamera is false; m_ZoomSeekBar stays
        // null otherwise.
        if (!m_bIsSamsungCamera) {
            m_ZoomSeekBar = (VerticalSeekBar)findViewById(R.id.CameraZoomSlider);
            m_ZoomSeekBar.setOnSeekBarChangeListener(this);

            m_PlusButton = (Button)findViewById(R.id.PlusButton);
            m_MinusButton = (Button)findViewById(R.id.MinusButton);
            setZoomVisible(false);
        }
        // One-column gallery of snapshot thumbnails; a tap reaches onItemClick and opens the full
        // image.
        m_ImageAdapter = new ImageAdapter(this);
        m_Gallery = (GridView)findViewById(R.id.BroadcastGallery);
        m_Gallery.setAdapter(m_ImageAdapter);
        m_Gallery.setOnItemClickListener(this);
        m_Gallery.setNumColumns(1);
        m_Gallery.setHorizontalSpacing(8);
        m_Gallery.setVerticalSpacing(8);
        // Reads the first attribute of SnapshotGallery with 0 as default; the TypedArray must be
        // recycled after use.
        TypedArray typeArray = obtainStyledAttributes(R.styleable.SnapshotGallery);
        m_GalleryItemBackground = typeArray.getResourceId(0, 0);
        typeArray.recycle();

    }

    /**
     * INVISIBLE rather than GONE keeps the slider's layout space, so showing it does not move the
     * preview.
     */
    private void setZoomVisible(boolean visible) {
        if (visible) {
            m_ZoomSeekBar.setVisibility(View.VISIBLE);
        } else {
            m_ZoomSeekBar.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Returns true when every preference was read. Any exception, such as a non-numeric font size,
     * bitrate or reconnect string throwing NumberFormatException, is logged and returns false;
     * startCamera then calls finish().
     */
    private boolean loadSettings() {
        try {
            m_SharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            m_sUsername = m_SharedPreferences.getString("username_pref", "");
            m_bUseFrontCam = m_SharedPreferences.getBoolean("use_frontcam_pref", false);
            m_bAutoRecord = m_SharedPreferences.getBoolean("auto_record_pref", false);
            m_bUseDefaultRecName= m_SharedPreferences.getBoolean("use_recording_default_name_pref", false);
            m_sDefaultRecName = m_SharedPreferences.getString("recording_default_pref", "");
            m_bChatEnabled = m_SharedPreferences.getBoolean("enable_chat_pref", false);
            m_bAudioEnabled = m_SharedPreferences.getBoolean("enable_audio_pref", true); // by default enable audio
            // Load chat features
            String sFontSize = m_SharedPreferences.getString("chat_font_size_pref", "");
            int chatTransparency = m_SharedPreferences.getInt("chat_transparent_pref", 50);
            // Transparency is a percentage: 50 gives (100-50)*2.55 = 127.5, cast to 127; 0 gives
            // 255 (opaque) and 100 gives 0.
            int alpha = (int)((100-chatTransparency)*(255/100.0));
            m_ChatBgColor = Color.argb(alpha, 0, 0, 0);
            m_ChatOtherBgColor = Color.argb(alpha, 0,0,0);
            if (!sFontSize.isEmpty())
                m_ChatFontSize = Integer.parseInt(sFontSize);

            if (!m_bAudioEnabled) {
                //Show that the microphone is mute
                m_AudioStatus.setIcon(R.drawable.microphone_mute);
            }
            String autoReconnect = m_SharedPreferences.getString("auto_reconnect_pref", "");
            // The preference is in seconds, e.g. "60" becomes 60000 ms; an empty string leaves it
            // at 0, which turns auto-reconnect off.
            if (autoReconnect.length() > 0) {
                m_iAutoReconnect = Integer.parseInt(autoReconnect);
                m_iAutoReconnect = m_iAutoReconnect * 1000; // milliseconds
            }
            // With no active network the profile stays 1 (mobile); any active network that is not
            // mobile selects 2.
            m_iProfileId = 1; // default is mobile profile
            ConnectivityManager connManager = (ConnectivityManager)getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
            if (connManager != null) {
                NetworkInfo activeNetwork = connManager.getActiveNetworkInfo();
                if (activeNetwork != null) {
                    int type = activeNetwork.getType();
                    if (type != ConnectivityManager.TYPE_MOBILE) {
                        m_iProfileId = 2; // If not on mobile network, assume we are on WIFI network.
                    }
                }
            }
            String vid_bitrate = "", vid_res = "", vid_framerate = "", aud_bitrate = "";
            String aud_enc = m_SharedPreferences.getString("audio_enc_pref", "");
            // Set video and audio codec bitrate and framerate
            switch (m_iProfileId) {
                case 1:
                    vid_bitrate = m_SharedPreferences.getString("mobile_video_bitrate_pref", "");
                    vid_res = m_SharedPreferences.getString("mobile_video_res_pref", "");
                    vid_framerate = m_SharedPreferences.getString("mobile_video_framerate_pref", "192");
                    break;
                case 2:
                    vid_bitrate = m_SharedPreferences.getString("wifi_video_bitrate_pref", "");
                    vid_res = m_SharedPreferences.getString("wifi_video_res_pref", "");
                    vid_framerate = m_SharedPreferences.getString("wifi_video_framerate_pref", "256");
                    break;
            }
            m_iVideoEnc = 2; // H264
            // Bitrate preference is in kbps, e.g. "300" becomes 300000; an empty value falls back
            // to 192000.
            if (vid_bitrate.length() <= 0)
                m_iVidBitrate = 192000;
            else
                m_iVidBitrate = Integer.parseInt(vid_bitrate) * 1000;
            // -----Start Resolution Settings-----
            m_iEncVidWidth = 320;
            m_iEncVidHeight = 240;
            // Only three exact strings change the encode size; any other value keeps 320x240.
            if (vid_res.length() > 1) {
                if (vid_res.equalsIgnoreCase("240x180")) {
                    m_iEncVidWidth = 240;
                    m_iEncVidHeight = 180;
                } else if (vid_res.equalsIgnoreCase("160x120")) {
                    m_iEncVidWidth = 160;
                    m_iEncVidHeight = 120;
                } else if (vid_res.equalsIgnoreCase("640x480")) {
                    m_iEncVidWidth = 640;
                    m_iEncVidHeight = 480;
                }
            }
            // -----End Resolution Settings----
            if (m_iVidBitrate / 1000 < 256)
                m_iVidFramerate = 8;
            else if (m_iVidBitrate / 1000 < 500)
                m_iVidFramerate = 10;
            else if (m_iVidBitrate / 1000 < 700)
                m_iVidFramerate = 15;
            else
                m_iVidFramerate = 25;
            if (m_iVidFramerate > 0)
                m_iFramerateInMilis = 1000 / m_iVidFramerate - 2;
            // Whatever codec is configured, audio always ends up as AMR-NB at 8000 Hz and 12200
            // bps by the last assignments below.
            if (aud_enc.length() <= 0)
                aud_enc = "AAC";
            // Only AMR-NB audio is supported, whatever encoder is selected
            if (!aud_enc.equalsIgnoreCase("AAC"))
                m_iAudioEnc = 1;
            m_iAudioEnc = 1;
            if (aud_bitrate.length() <= 0)
                m_iAudBitrate = 12000;
            else
                m_iAudBitrate = Integer.parseInt(aud_bitrate) * 1000;
           m_iAudSamplerate = 8000;   //We only support AMR_NB (narrow-band) audio
           m_iAudBitrate = 12200;    //at 8000 samplerate and 12200 bit rate

            // The chat button is hidden, but onClick would still toggle the window if it were
            // pressed.
            if (!m_bChatEnabled) {
                if (m_ChatButton != null)
                    m_ChatButton.setVisibility(View.INVISIBLE);
            }
            // Check to see using WebAPI or not
            m_bUseWebAPI = m_SharedPreferences.getBoolean("webapi_pref", true);

            return true;
        } catch (Exception ex) {
            Log.i(TAG,"Exception during loadSettings: " + ex);
        }
        return false;
    }

    /**
     * Opens the camera on CameraHandlerThread, so camera callbacks are delivered on that thread's
     * looper instead of the UI thread. The synchronized block is needed because openCamera calls
     * wait(), and the handler thread's notify can only take the monitor once wait releases it.
     */
    private void newOpenCamera()
    {
        if (mThread == null)
            mThread = new CameraHandlerThread();

        synchronized (mThread) {
            mThread.openCamera();
        }
    }

    /**
     * A failed open only leaves m_Camera null; startCamera checks for that and finishes the
     * activity.
     */
    private void oldOpenCamera() {
        try {
            m_Camera = Camera.open(m_iCameraId); // attempt to get a Camera instance
        }
        catch (RuntimeException e){
            // Camera is not available (in use or does not exist) or already open
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Title bar height cached by an earlier GetWindowSizeAsyncTask run, or 0 on the first
        // launch.
        m_iStatusHeight = getSharedPreferences("titlebar_height", MODE_PRIVATE).getInt("titelbarHeight", 0);
        m_bOnStoppingActivity = false;
        m_bUseGPS = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_gps_pref", false);
        Rect rectgle= new Rect();
        Window window = getWindow();
        window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
        // If the cached height is above the current frame top and the frame is already measured,
        // the surface is laid out at once; otherwise it is measured in the background.
        if (m_iStatusHeight > rectgle.top && rectgle.top != 0) {
            setupSurface();
            m_CameraView.setKeepScreenOn(true);
        } else {
            new GetWindowSizeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        m_LayoutInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    /**
     * Returns 0 once preview is running and -1 when no camera could be opened. It releases any
     * previous camera first, then selects the camera, preview size and fps range, attaches the
     * surface, and starts buffered preview.
     */
    public int startCamera() {
        int i;
        // finish() does not return early, so the camera setup below still runs after a settings
        // failure.
        if (!loadSettings())
            finish();

        if (m_Camera != null) {
            m_Camera.stopPreview();
            m_Camera.release();
            m_Camera = null;
        }

        int num_cam= Camera.getNumberOfCameras();
        Camera.CameraInfo cam_info=new Camera.CameraInfo();
        // Picks the first camera that faces the way the front camera preference asks for.
        for(i =0; i < num_cam; i++) {
            Camera.getCameraInfo(i, cam_info);
            if (m_bUseFrontCam) {
                if (cam_info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                    m_iCameraId = i;
                    break;
                }
            } else {
                if (cam_info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    m_iCameraId = i;
                    break;
                }
            }
        }
        // Opens the camera on the handler thread and waits until it is done
        newOpenCamera();

        if (m_Camera == null) {
            finish();
            return -1;
        }
        Camera.Parameters param = m_Camera.getParameters();
        List<Camera.Size> size_list = param.getSupportedPreviewSizes();
        // Set the preview resolution of camera,
        // first see if we can find the best size which is 640 x 480
        boolean found_res = false;
        // Only sizes whose width is a multiple of 320 and height a multiple of 240 count, and
        // 640x480 wins at once. Otherwise the first such size is taken and any later one with a
        // smaller width replaces it, e.g. 1280x720, 960x720, 320x240 ends at 320x240.
        if (size_list.size() > 0) {
            for (i = 0; i < size_list.size(); i++) {
                if ((size_list.get(i).width % 320 != 0) || (size_list.get(i).height % 240 != 0))
                    continue;
                if (size_list.get(i).width == 640 && size_list.get(i).height == 480) {
                    m_iVideoWidth = size_list.get(i).width;
                    m_iVideoHeight = size_list.get(i).height;
                    param.setPreviewSize(m_iVideoWidth, m_iVideoHeight);
                    found_res = true;
                    break;
                } else {
                    if (found_res) {
                        if (size_list.get(i).width < m_iVideoWidth) {
                            m_iVideoWidth = size_list.get(i).width;
                            m_iVideoHeight = size_list.get(i).height;
                            param.setPreviewSize(m_iVideoWidth, m_iVideoHeight);
                        }
                    } else {
                        m_iVideoWidth = size_list.get(i).width;
                        m_iVideoHeight = size_list.get(i).height;
                        param.setPreviewSize(m_iVideoWidth, m_iVideoHeight);
                        found_res = true;
                    }
                }
            }
        }
        // if the best resolution is not found, just use something which works
        if (!found_res) {
            m_iVideoWidth = m_iEncVidWidth;
            m_iVideoHeight = m_iEncVidHeight;
            for (i =0 ; i < size_list.size(); i++) {
                if (size_list.get(i).width > m_iVideoWidth && size_list.get(i).height > m_iVideoHeight) {
                    m_iVideoWidth = size_list.get(i).width;
                    m_iVideoHeight = size_list.get(i).height;
                    param.setPreviewSize(m_iVideoWidth, m_iVideoHeight);
                }
            }
        }
        List<int[]> fps_list = param.getSupportedPreviewFpsRange();
        if (fps_list.size() > 0) {
            // The list is walked from the end, and the break only leaves the inner loop, so every
            // range whose maximum lies between 8000 and 30000 (fps x 1000) is applied in turn. The
            // first such range in list order is the one that remains, e.g.
            // [15000,15000],[7000,30000],[30000,60000] ends at [15000,15000].
            for (i = fps_list.size()-1; i >=0; i--) {
                int[] tmp = fps_list.get(i);
                for (int j = 0; j<tmp.length; j++) {
                    if ((tmp[1] <= 30000) && (tmp[1] >= 8000)) {
                        param.setPreviewFpsRange(tmp[0], tmp[1]);
                        break;
                    }
                }
            }
        }
        // The parameters are only applied to the camera at setParameters; the earlier
        // setPreviewSize and setPreviewFpsRange calls changed the local copy only.
        m_iNumFocusAreas = param.getMaxNumFocusAreas();
        m_Camera.setParameters(param);
        //get the max zoom value of the camera
        if(m_Camera.getParameters().isZoomSupported()) {
            m_iMaxZoomValue = m_Camera.getParameters().getMaxZoom();
        } else {
            if (!m_bIsSamsungCamera) {
                m_ZoomSeekBar.setActivated(false);
            }
        }

        try {
            // A failure to attach the surface is only printed; preview is still started.
            m_Camera.setPreviewDisplay(m_SurfaceHolder);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both frame buffers use NV21's 12 bits per pixel, hence width*height*3/2 bytes.
        m_VideoProcessing.initBuffer(m_iVideoWidth, m_iVideoHeight);
        m_PreviewVideoBuffer = new byte[m_iVideoWidth * m_iVideoHeight
                * 3 / 2];
        m_JPEGFrameBuffer = new byte[m_iVideoWidth * m_iVideoHeight
                * 3 / 2];
        // Only one buffer is queued, so onPreviewFrame must hand it back each time; otherwise the
        // camera stops delivering frames.
        m_Camera.setPreviewCallbackWithBuffer(this);
        m_Camera.addCallbackBuffer(m_PreviewVideoBuffer);
        m_Camera.startPreview();
        // Single autofocus pass with no completion callback.
        m_Camera.autoFocus(null);
        return 0;
    }

    /**
     * The null check makes this safe to call twice, which happens when endBroadcasting is followed
     * by stopBroadcasting.
     */
    private void stopCameraPreview() {
        if (m_Camera != null) {
            m_Camera.stopPreview();
            m_Camera.release();
            m_Camera=null;
        }
    }

    public void stopBroadcasting() {
        // Retries are disabled first, so connection errors caused by the teardown below do not
        // start a reconnect.
        m_bCanRetry = false;
        if (m_CustomChatAdapter != null) {
            m_CustomChatAdapter.clear();
            m_CustomChatAdapter = null;
        }
        if (m_bServerRecording || m_bServerRecordingStarted) {
            m_bServerRecording = false;
            m_bServerRecordingStarted = false;
        }
        if (m_bVideoEncInit) {
            m_VideoProcessing.stopEncoding();
            m_bVideoEncInit = false;
        }
        // The microphone is only stopped when audio is enabled, and the encoder only when it was
        // initialised.
        if (m_bAudioEnabled) {
            m_AudioProcessing.stopListenToMicrophone();
            if (m_bAudioEncInit) {
                m_AudioProcessing.stopEncoding();
                m_bAudioEncInit = false;
            }
        }
        stopCameraPreview();
        if (m_bUseGPS && m_GPSTracker != null) {
            m_GPSTracker.stopUsingGPS();
        }
        if (m_bCompassEnabled && m_SensorManager != null) {
            m_SensorManager.unregisterListener(this);
        }
        // Uses execute() rather than the thread pool used elsewhere; the broadcaster is ended in
        // the background, and onPostExecute then starts the recording metadata dialogs.
        new StopBroadcastingAsyncTask().execute();
    }

    /**
     * The recording count and traffic totals are read before stopBroadcasting, so updateMetaData
     * and onStop still have them after the broadcaster ends.
     */
    public void endBroadcasting() {
        stopCameraPreview();
        if (m_RawBroadcaster != null) {
            m_ServerRecNum = m_RawBroadcaster.getNumServerRec();
            m_iByteSent = m_RawBroadcaster.getByteSent();
            m_iByteReceived = m_RawBroadcaster.getByteReceived();
        }
        stopBroadcasting();
    }

    /**
     * The back key does not finish the activity directly; it shows a confirmation dialog that
     * cannot be cancelled, so the user has to answer Yes or No.
     */
    @Override
    public void onBackPressed() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("EndActivityDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create and show the dialog.
        EndActivityDialogFragment dialog = new EndActivityDialogFragment();
        dialog.setCancelable(false);
        dialog.show(getFragmentManager(), "EndActivityDialogFragment");
    }

    /**
     * Yes calls stopActivity on the hosting activity, so this fragment can only be shown by an
     * AndroidBroadcaster; No only dismisses it.
     */
    public static class EndActivityDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Do you want to exit broadcast?")
                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((AndroidBroadcaster) getActivity()).stopActivity();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // User cancelled the dialog
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    /**
     * The flag is set before anything else, so onStop and surfaceDestroyed, which may fire during
     * teardown, do not run this again. With auto record on, the recording is stopped under the
     * default name before the broadcast ends.
     */
    public void stopActivity() {
        m_bOnStoppingActivity = true;
        if (m_bAutoRecord) {
            if (m_RawBroadcaster != null) {
                m_RawBroadcaster.SendStopRecordRequest(m_sDefaultRecName, "", "");
            }
        }
        endBroadcasting();
    }

    /**
     * Leaving the activity stops the broadcast unless it is already stopping. Then the timers are
     * cancelled, the class name is stored as the last activity, and the session summary is shown.
     */
    @Override
    public void onStop() {
        super.onStop();
        // if we are here because we are stopping this activity for good, then don't call this again.
        if (!m_bOnStoppingActivity)
             stopActivity();
        if (m_ZoomTimoutTimer != null) {
            m_ZoomTimoutTimer.cancel();
            m_ZoomTimoutTimer = null;
        }
        if (m_ReconnectTimer != null) {
            m_ReconnectTimer.cancel();
            m_ReconnectTimer = null;
        }

        // Remember which activity was shown last
        SharedPreferences.Editor editor = getSharedPreferences("last_activity", MODE_PRIVATE).edit();
        editor.putString("lastActivity", getClass().getName());
        editor.commit();

        // Seconds since gSystemTime, split into minutes and seconds, e.g. 125 s becomes 2 mins 5
        // seconds.
        long elapsed = (System.currentTimeMillis() - gSystemTime)/1000;
        int m = (int)elapsed/60;
        int s = (int)elapsed - m*60;

        Toast.makeText(this,
                "Session duration: " + m + " mins " + s + " seconds."
                        + "\nUpload: " + m_iByteSent + " kb"
                        + "\nDownload: " + m_iByteReceived + " kb", Toast.LENGTH_LONG).show();
    }

    /**
     * Overwrites the last activity stored in onStop with "NONE", so a destroyed broadcaster is not
     * recorded as the last one shown.
     */
    @Override
    public void onDestroy() {
        SharedPreferences.Editor editor = getSharedPreferences("last_activity", MODE_PRIVATE).edit();
        editor.putString("lastActivity", "NONE");
        editor.commit();

        m_CameraView.setKeepScreenOn(false);
        super.onDestroy();
    }


    /**
     * The tracker is created once and re-initialised on each call, so every reconnect reaches it
     * again; exceptions are only logged.
     */
    public void startGPSUpdates() {
        try {
            if (m_GPSTracker == null)
                m_GPSTracker = new GPSTracker(getBaseContext(), this);
            m_GPSTracker.InitializGps(); // Setup GPS updates
        } catch (Exception ex) {
            Log.i(TAG, "Exception during startGPSUpdates : " + ex);
        }
    }

    /**
     * The sensor manager and both sensors are looked up once; listening only starts when both an
     * accelerometer and a magnetometer exist, because onSensorChanged needs both.
     */
    public void startSensorService() {
        // Check to see if we already have the sensor manager?
        if (m_SensorManager == null) {
            m_SensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
            m_SensorAccelerometer = m_SensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            m_SensorMagnetometer = m_SensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }
        // Register listener of Accelerometer and Magnetometer sensor if startup success
        if (m_SensorAccelerometer != null && m_SensorMagnetometer != null) {
            m_SensorManager.registerListener(this, m_SensorAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            m_SensorManager.registerListener(this, m_SensorMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * Treats progress as a percentage of the maximum zoom, e.g. maximum 30 and progress 50 gives
     * zoom 15.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress,
                                  boolean fromUser) {
        int zoomvalue = (m_iMaxZoomValue*progress)/100;
        Camera.Parameters param = m_Camera.getParameters();
        param.setZoom(zoomvalue);
        m_Camera.setParameters(param);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }

    /**
     * The camera key raises a snapshot request without the broadcasting and in-progress checks the
     * snapshot button makes. The zoom keys step the zoom by one within 0..m_iMaxZoomValue.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (action == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_CAMERA:
                    m_bTakeSnapshot = true;
                    return true;
                case KeyEvent.KEYCODE_ZOOM_IN:
                    if (m_iZoomvalue < m_iMaxZoomValue) {
                        m_iZoomvalue++;
                        Camera.Parameters param = m_Camera.getParameters();
                        param.setZoom(m_iZoomvalue);
                        m_Camera.setParameters(param);
                    }
                    return true;
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    if (m_iZoomvalue > 0) {
                        m_iZoomvalue--;
                        Camera.Parameters param = m_Camera.getParameters();
                        param.setZoom(m_iZoomvalue);
                        m_Camera.setParameters(param);
                    }
                    return true;
            }
        } else if (action == KeyEvent.ACTION_UP) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_VOLUME_UP:
                case KeyEvent.KEYCODE_VOLUME_DOWN:
                case KeyEvent.KEYCODE_ZOOM_IN:
                case KeyEvent.KEYCODE_ZOOM_OUT:
                    // consume the key release so the system doesn't handle it
                    return true;
            }
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * With "aad_pref" on, the credential is fetched from the web API in the background; otherwise
     * the stored password is used. initCodec is false on reconnect, so the running encoders are
     * reused.
     */
    public void startBroadcasting(boolean initCodec) {
        if (m_SharedPreferences.getBoolean("aad_pref", false)) {
            Boolean[] params = new Boolean[1];
            params[0] = initCodec;
            new CreateBroadcastOfflineAsyncTask().execute(params);
        } else {
            String credential = m_SharedPreferences.getString("password_pref", "");
            startMviewBroadcaster(initCodec, credential);
        }
    }

    /**
     * Without initCodec the video encoder is assumed ready; otherwise initializeVideoEncoder must
     * return 1. The mode becomes 1 right after beginBroadcasting, before the server confirms with
     * state 13, so surfaceChanged will not start a second broadcast.
     */
    private void startMviewBroadcaster(Boolean initCodec, String credential) {
        if (!initCodec)
            m_bVideoEncInit = true;
        else {
            m_bVideoEncInit = m_VideoProcessing.initializeVideoEncoder(m_iVideoWidth, m_iVideoHeight, m_iEncVidWidth,
                    m_iEncVidHeight, m_iVidBitrate, m_iVidFramerate, 0) == 1;
        }
        if (m_bVideoEncInit) {
            m_iBroadcastingMode = 0;
            m_RawBroadcaster = new RawBroadcaster(m_Handler, m_SharedPreferences);
            m_RawBroadcaster.beginBroadcasting(credential, m_iVideoEnc, m_iAudioEnc, gSystemTime, m_bAudioEnabled, true, m_bChatEnabled, m_bUseGPS);
            m_iBroadcastingMode = 1;
            // Audio encoding is only initialised together with video, so a reconnect keeps the
            // existing audio encoder.
            if (initCodec && m_bAudioEnabled) {
                if (m_AudioProcessing.initializeAudioEncoder() == 1) {
                    m_bAudioEncInit = true;
                }
            }
        }
    }

    @Override
    public void onClick(View v) {

        switch ( v.getId() ) {
            case R.id.ChatButton:
                // Chat only toggles while broadcasting; ChatWindow.onStop also clears m_bIsChatOn
                // when the window closes some other way.
                if (m_iBroadcastingMode == 1) {
                    if (m_bIsChatOn) {
                        closeChatWindow();
                        m_bIsChatOn = false;
                    } else {
                        showChatWindow();
                        m_bIsChatOn = true;
                    }
                }
                break;
            case R.id.SnapshotButton:
                if (m_iBroadcastingMode == 1) {
                    if (!m_bTakeSnapshot && !m_bSendingSnapshot) {
                        m_bTakeSnapshot = true;
                    }
                }
                break;
            // Four cases: not requested starts a recording while broadcasting; requested but
            // unconfirmed just drops the request, and message 37 then discards it; confirmed with
            // auto record asks to end the broadcast; confirmed otherwise asks whether to save or
            // discard.
            case R.id.RecordingButton:
                //click recording always want to change state, the only exception is broadcast startup
                if (m_bServerRecording) {
                    if (m_bServerRecordingStarted) {
                        if (m_bAutoRecord) {
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment prev = getFragmentManager().findFragmentByTag("EndActivityDialogFragment");
                            if (prev != null) {
                                ft.remove(prev);
                            }

                            // Create and show the dialog.
                            EndActivityDialogFragment dialog = new EndActivityDialogFragment();
                            dialog.setCancelable(false);
                            dialog.show(getFragmentManager(), "EndActivityDialogFragment");
                        } else {
                            // ask client if user want to discard recording information or save
                            m_VideoProcessing.hasViewer(false);
                            m_AudioProcessing.hasViewer(false);
                            FragmentTransaction ft = getFragmentManager().beginTransaction();
                            Fragment prev = getFragmentManager().findFragmentByTag("ServerRecDialogFragment");
                            if (prev != null) {
                                ft.remove(prev);
                            }

                            // Create and show the dialog.
                            ServerRecDialogFragment dialog = new ServerRecDialogFragment();
                            dialog.setCancelable(false);
                            dialog.show(getFragmentManager(), "ServerRecDialogFragment");
                        }
                    } else {
                        // recording was requested but the server has not confirmed it yet
                        m_bServerRecording = false;
                    }
                } else {
                    if (m_iBroadcastingMode == 1) {
                        startServerRecording();
                    }
                }
                break;
        }
    }
    /**
     * Sends the record request off the UI thread; the server's answer comes back as message 37 or
     * 39.
     */
    private class StartServerRecordingTask extends AsyncTaskSafe<Void, Void, Void> {
        @Override
        protected Void doInBackgroundSafe(Void... params) {
            // The flag is set on the UI thread before this request is sent.
            m_RawBroadcaster.SendRecordRequest();
            return null;
        }
    }
    /**
     * The button switches to the stop icon before the server confirms, and both encoders are told
     * there is a viewer, as when someone is watching.
     */
    private void startServerRecording() {
        // ask server to start server recording
        m_RecordingButton.setBackgroundResource(R.drawable.rec_stop_small);

        m_VideoProcessing.hasViewer(true);
        m_AudioProcessing.hasViewer(true);

        m_bServerRecording = true;
        new StartServerRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * arg0 is m_PreviewVideoBuffer, the only buffer queued, so the encoder reads the field
     * directly.
     */
    @Override
    public void onPreviewFrame(byte[] arg0, Camera arg1) {
        long current_time = System.currentTimeMillis();

       // No frame is encoded while waiting to reconnect (m_ReconnectTimer set), and the buffer
       // is only handed back. Frame-rate throttle: a frame is encoded only if more than
       // m_iFramerateInMilis ms have passed since the last encoded one. At 25 fps the gap is 38
       // ms, so a 30 fps camera (about 33 ms per frame) has roughly every other frame skipped.
       if (m_ReconnectTimer == null && current_time > m_lLastReceivedFrame+m_iFramerateInMilis) {
            m_lLastReceivedFrame = current_time;
            m_VideoProcessing.encode(m_PreviewVideoBuffer);
            // The copy is needed because the preview buffer goes back to the camera below and is
            // overwritten by the next frame while the JPEG task still runs.
            if (m_bTakeSnapshot && !m_bSendingSnapshot) { // snapshot is low priority here comparing to encoding
                // copy the current full video frame to another buffer for JPEG encoding
                System.arraycopy(m_PreviewVideoBuffer, 0, m_JPEGFrameBuffer, 0, m_JPEGFrameBuffer.length);
                m_bSendingSnapshot = true; // don't do it again, if it's already in progress.
                // NV21 is the camera's default preview format, and the dimensions are the preview
                // size, not the encode size.
                m_YUVImage = new YuvImage(m_JPEGFrameBuffer, ImageFormat.NV21, m_iVideoWidth, m_iVideoHeight, null);
                new JPEGEncodingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        // After stopCameraPreview m_Camera is null and the buffer is no longer returned.
        if (m_Camera != null) {
            // hand the buffer back to the camera so it can be reused for the next frame
            m_Camera.addCallbackBuffer(m_PreviewVideoBuffer);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width,
                               int height) {
        // surfaceCreated normally runs first and sets the flag, so startCamera is not repeated
        // here.
        if (!m_bSurfaceCreated) {
            m_bSurfaceCreated = true;
            startCamera();
            m_CameraView.setKeepScreenOn(true);
        }
        // Tries to start broadcasting on every surface change while idle; if video encoder setup
        // failed, the mode stays 0 and the next change tries again.
        if (m_iBroadcastingMode == 0)
            startBroadcasting(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        m_bSurfaceCreated = true;
        startCamera();
        m_CameraView.setKeepScreenOn(true); //keep screen on while broadcasting
    }

    /**
     * Losing the preview surface stops the broadcast and ends the activity, unless that is already
     * in progress.
     */
    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        m_bSurfaceCreated = false;
        if (!m_bOnStoppingActivity) {
            stopActivity();
        }
    }

    /**
     * The first tap on the preview shows the zoom slider for 10 seconds. Taps while it is visible
     * do not restart the timer, and returning false lets the touch go on to other handlers.
     */
    @Override
    public boolean onTouch(View arg0, MotionEvent event) {
        if (arg0.getId() == R.id.VideoPreview && !m_bZoomVisible) {
            setZoomVisible(true);
            m_bZoomVisible = true;

            // hide the zoom slider again after 10 seconds
            m_ZoomTimoutTimer = new CountDownTimer(10000, 1000) {
                public void onTick(long millisUntilFinished) {
                }

                public void onFinish() {
                    setZoomVisible(false);
                    m_bZoomVisible = false;
                }
            }.start();
        }
        return false;
    }

    /**
     * id is a gallery position; ids at or above m_iSnapshotNum show an error with the 1-based
     * number, e.g. id 4 is reported as snapshot 5.
     */
    public void showSnapshotView(int id) {
        if (id < m_iSnapshotNum) {
            byte[] image = m_SnapshotVector.elementAt(id);
            m_CurrSnapshotViewing = id;
            Bitmap m_SnapshotBitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
            snapshotDialog(m_SnapshotBitmap);
        } else {
            Toast.makeText(this, "Error: Snapshot nr. " + (id+1) + "does not exist",
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows the snapshot full size with Cancel and Save buttons; Save writes the snapshot chosen
     * in showSnapshotView.
     */
    public void snapshotDialog(Bitmap bitmap) {
        final Dialog dialog = new Dialog(this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.snapshotview);
        ((ImageView) dialog.findViewById(R.id.SnapshotView)).setImageBitmap(bitmap);
        ((Button) dialog.findViewById(R.id.CancelButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ((Button) dialog.findViewById(R.id.SaveSnapshotButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveSnapshot();
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    public void saveSnapshot() {
        Date time = new Date();
        String Timestamp = MviewConstant.g_DateFormater.format(time);
        // File name uses the 1-based index of the viewed snapshot, e.g. index 2 for user u gives
        // "u_Snapshot_3_<timestamp>.jpg" in the fixed recording folder.
        String strFilename = "/sdcard/mviewRecording/" + m_sUsername + "_Snapshot_" + (m_CurrSnapshotViewing+1) + "_" + Timestamp + ".jpg";
        File jpeg = new File(strFilename);
        BufferedOutputStream bos = null;
        boolean failed = false;

        try {
            bos = new BufferedOutputStream(new FileOutputStream(jpeg));
            byte[] image = m_SnapshotVector.elementAt(m_CurrSnapshotViewing);
            bos.write(image, 0, image.length);

        } catch (IOException e) {
            e.printStackTrace();
            failed = true;
            Toast.makeText(this, "Error: could not save snapshot into " + strFilename, Toast.LENGTH_SHORT).show();
        } finally {
            // Success is only reported when open, write and close all finished without
            // IOException; a close error reports failure only if nothing failed before.
            if (bos != null) {
                try {
                    bos.close();
                    // The toast is only shown when the stream was opened, written and closed
                    // without an IOException.
                    if (!failed) {
                        Toast.makeText(this, "Save snapshot into " + strFilename,
                                Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (!failed) {
                        Toast.makeText(this, "Error: could not save snapshot into " + strFilename, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int position, long id) {
        showSnapshotView(position);
    }

    @Override
    public void onLocationChanged(Location location) {
        // If we are broadcasting, send the GPS update to the server
        try {
            // Locations are only uploaded while broadcasting; the upload task also stores the
            // location for geo-tagging snapshots.
            if (m_iBroadcastingMode == 1) {
                Location[] arg = new Location[1];
                arg[0] = location;
                new UpdateLocationAsynTask().execute(arg);
            }
        } catch (Exception ex) {
            Log.i(TAG,"LocationChanged Exception : " + ex);
        }
    }

    @Override
    public void onProviderDisabled(String s) {
        Toast.makeText(this, "GPS provider disabled " + s, Toast.LENGTH_SHORT).show();
        // Provider changes repaint the location icon from the tracker's current ability to get a
        // location.
        adjustGpsIndicator();
    }

    @Override
    public void onProviderEnabled(String s) {
        Toast.makeText(this, "GPS provider enabled " + s, Toast.LENGTH_SHORT).show();
        adjustGpsIndicator();
    }

    @Override
    public void onStatusChanged(String s, int i, Bundle bundle) {
    }

    /**
     * Encodes the copied frame in the background and stores it at the front of m_SnapshotVector.
     * onPostExecute clears both snapshot flags whatever the result, so new requests are accepted
     * again, and then adds the thumbnail and maybe sends geo data.
     */
    private class JPEGEncodingTask extends AsyncTaskSafe<Void, Void, Boolean> {
        @Override
        protected void onPostExecuteSafe(Boolean result) {
            m_bSendingSnapshot = false;
            m_bTakeSnapshot = false; // set after we are done, so requests during encoding are dropped

            Toast.makeText(AndroidBroadcaster.this, "Snapshot taken", Toast.LENGTH_LONG).show();

            if (result) {
                // Index 0 holds the image just inserted by doInBackgroundSafe, since new snapshots
                // are added at the front.
                byte[] image = m_SnapshotVector.elementAt(0);
                m_iSnapshotNum++;

                Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                m_ImageAdapter.addThumbnail(bitmap);
                // Geo data needs both the compass feature and at least one location received while
                // broadcasting.
                if (m_bCompassEnabled && m_LastLocation != null) {
                    new SendGeoDataTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            }
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... arg0) {
            byte[] img = m_JPEGEncoder.encoding(m_YUVImage);
            if (img != null) {
                m_SnapshotVector.add(0, img);
                return true;
            }
            return false;
        }
    }

    /**
     * Tags the last JPEG's timestamp with the last location, its accuracy (passed twice) and the
     * compass angles. Each backend call is retried once when it returns false, and the second
     * result is ignored.
     */
    private class SendGeoDataTask extends AsyncTaskSafe<Void, Void, Void> {
        @Override
        protected Void doInBackgroundSafe(Void... voids) {
            // Check to see if we should use the WebAPI interface or not?
            if (m_bUseWebAPI) {
                if (!WebAPI.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                        m_LastLocation.getLatitude(), m_LastLocation.getLongitude(),
                        m_LastLocation.getAltitude(),
                        (int) m_LastLocation.getAccuracy(), (int) m_LastLocation.getAccuracy(),
                        0,
                        m_RotationInfo.yaw, m_RotationInfo.pitch, m_RotationInfo.roll)) {
                    // The call failed, so retry it once
                    WebAPI.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                            m_LastLocation.getLatitude(), m_LastLocation.getLongitude(),
                            m_LastLocation.getAltitude(),
                            (int) m_LastLocation.getAccuracy(), (int) m_LastLocation.getAccuracy(),
                            0,
                            m_RotationInfo.yaw, m_RotationInfo.pitch, m_RotationInfo.roll);

                }
            } else {
                if (!WebService.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                        m_LastLocation.getLatitude(), m_LastLocation.getLongitude(),
                        m_LastLocation.getAltitude(),
                        (int) m_LastLocation.getAccuracy(), (int) m_LastLocation.getAccuracy(),
                        0,
                        m_RotationInfo.yaw, m_RotationInfo.pitch, m_RotationInfo.roll)) {
                    // The call failed, so retry it once
                    WebService.getInstance().CreatePhotoGeoData(m_JPEGEncoder.getLastTS(),
                            m_LastLocation.getLatitude(), m_LastLocation.getLongitude(),
                            m_LastLocation.getAltitude(),
                            (int) m_LastLocation.getAccuracy(), (int) m_LastLocation.getAccuracy(),
                            0,
                            m_RotationInfo.yaw, m_RotationInfo.pitch, m_RotationInfo.roll);

                }
            }
            return null;
        }
    }

    /**
     * Sends one recording's id, name, description and tags. The success toast only shows when the
     * reply contains "true" and not "false", ignoring case, e.g. "True" shows it, while null or
     * "false" shows nothing.
     */
    private class UpdateRecMetadataAsyncTask extends AsyncTaskSafe<String, Void, String> {
        @Override
        protected String doInBackgroundSafe(String... arg) {
            // Check to see if we should use the WebAPI interface or not?
            if (m_bUseWebAPI)
                return WebAPI.getInstance().UpdateRecordingMetadata(arg);
            else
                return WebService.getInstance().UpdateRecordingMetadata(arg);
        }

        @Override
        protected void onPostExecuteSafe(String result) {
            if (result != null && !result.toLowerCase().contains("false")) {
                if (result.toLowerCase().contains("true"))
                    Toast.makeText(AndroidBroadcaster.this, "Recording details successfully saved", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Keeps a reference to the latest event.values of each sensor; the two arrays are combined
     * only once both have been seen.
     */
    private float[] m_GravityMatrix;                         // Align to the ground the Z(screen pointing into skin) matrix from phone accelerometer
    private float[] m_GeomagneticMatrix;                     // Rotate X-Y plane to meet magnetic north matrix from phone magnetometer
    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each event updates only its own sensor's reading; the rotation is recomputed from the
        // latest pair.
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            m_GravityMatrix = event.values;
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            m_GeomagneticMatrix = event.values;
        }

        // Start calculation the rotation of the camera, the rotation matrix and get the orientation
        if (m_GravityMatrix != null && m_GeomagneticMatrix != null) {
            float[] R = new float[9];
            float[] I = new float[9];

            // Fails, and leaves the angles unchanged, when the readings cannot form a rotation.
            boolean success = SensorManager.getRotationMatrix(R, I, m_GravityMatrix, m_GeomagneticMatrix);

            if (success) {
                float[] orientation = new float[3];
                SensorManager.getOrientation(R, orientation);
                // update rotation degrees only every few events
                if (m_SensorCount++ > 20) {
                    m_SensorCount = 0;
                    // Radians to degrees, with values of 0 or less shifted up by 360, e.g. -0.5
                    // rad becomes -28.65 + 360 = 331.35 degrees and exactly 0 becomes 360.
                    m_RotationInfo.yaw = orientation[0]>0 ? orientation[0]*57.29578f : orientation[0]*57.29578f+360;
                    m_RotationInfo.pitch = orientation[1]>0 ? orientation[1]*57.29578f : orientation[1]*57.29578f+360;
                    m_RotationInfo.roll = orientation[2]>0 ? orientation[2]*57.29578f : orientation[2]*57.29578f+360;
                    Log.i(TAG, "yaw: " + (int) (orientation[0] * 57.29578f) + "  pitch: " + (int) (orientation[1] * 57.29578f) + "  roll: " + (int) (orientation[2] * 57.29578f));
                }
            }
        }

    }

    /**
     * With GPS on but no tracker yet, the icon is left as it is; with GPS off it is greyed.
     */
    private void adjustGpsIndicator() {
        if (m_bUseGPS) {
            if (m_GPSTracker != null) {
                Boolean bEnable = m_GPSTracker.canGetLocation();
                    turnONOffGpsIndicator(bEnable);
                }
        } else {
            turnONOffGpsIndicator(false);
        }
    }

    /**
     * mutate() gives this icon its own drawable state, so the colour filter does not tint other
     * users of the same resource; green means location available, ash means not.
     */
    private void turnONOffGpsIndicator(boolean _switch) {
        if (m_Locationstatus != null) {
            if (_switch) {
                Drawable newIcon = m_Locationstatus.getIcon();
                newIcon.mutate().setColorFilter(getResources().getColor(R.color.web_green_mots), PorterDuff.Mode.SRC_IN);
                m_Locationstatus.setIcon(newIcon);
            } else {
                Drawable newIcon = m_Locationstatus.getIcon();
                newIcon.mutate().setColorFilter(getResources().getColor(R.color.ash_mots), PorterDuff.Mode.SRC_IN);
                m_Locationstatus.setIcon(newIcon);
            }
        }
    }

    /**
     * Each call creates its own MediaPlayer, which releases itself when playback completes.
     */
    public void playSound(int sound) {
        MediaPlayer mp = MediaPlayer.create(this, sound);
        mp.start();
        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer m) {
                m.release();
            }
        });
    }

    private class StopServerRecordingTask extends AsyncTaskSafe<String, Void, Void> {
        @Override
        protected Void doInBackgroundSafe(String... arg) {
            // Arguments are name, description and tags, in the order stopServerRec builds them.
            m_RawBroadcaster.SendStopRecordRequest(arg[0], arg[1], arg[2]);
            return null;
        }
    }

    private class DiscardServerRecordingTask extends AsyncTaskSafe<Void, Void, Void> {
        @Override
        protected Void doInBackgroundSafe(Void... arg) {
            m_RawBroadcaster.SendDiscardRecordRequest();
            return null;
        }
    }

    /**
     * Saves the recording under the default name when that option is on, otherwise a single space;
     * description and tags are always single spaces. The button goes back to the record icon at
     * once.
     */
    public void stopServerRec() {
        String[] arg = new String[3];
        if (m_bUseDefaultRecName)
            arg[0] = m_sDefaultRecName;
        else
            arg[0] = " ";
        arg[1] = " ";
        arg[2] = " ";
        new StopServerRecordingTask().execute(arg);
        m_RecordingButton.setBackgroundResource(R.drawable.control_rec_small);
        m_bServerRecording = false;
    }
    /**
     * Resets the button and flag right away without waiting for the server.
     */
    public void discardServerRec() {
        new DiscardServerRecordingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        m_RecordingButton.setBackgroundResource(R.drawable.control_rec_small);
        m_bServerRecording = false;
    }
    /**
     * Save or discard question for a confirmed manual recording; either button calls back into the
     * hosting AndroidBroadcaster.
     */
    public static class ServerRecDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage("Save video recording?")
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((AndroidBroadcaster) getActivity()).stopServerRec();
                            dialog.dismiss();
                        }
                    })
                    .setNegativeButton("Discard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            ((AndroidBroadcaster) getActivity()).discardServerRec();
                            dialog.dismiss();
                        }
                    });
            // Create the AlertDialog object and return it
            return builder.create();
        }
    }

    // Called when user clicks on OK button
    protected void doPositiveClick_RecordingDialog(String[] arg) {
        String[] update_arg = new String[4];
        // A server recording can carry two recording ids; -1 marks an unused one, and each present
        // id gets the same name, description and tags.
        int recordingId = m_ServerRec.recId0;
        if (recordingId != -1) {
            update_arg[0] = Integer.toString(recordingId);
            update_arg[1] = arg[0];
            update_arg[2] = arg[1];
            update_arg[3] = arg[2];
            new UpdateRecMetadataAsyncTask().execute(update_arg);
        }
        recordingId = m_ServerRec.recId1;
        if (recordingId != -1) {
            update_arg = new String[4];
            update_arg[0] = Integer.toString(recordingId);
            update_arg[1] = arg[0];
            update_arg[2] = arg[1];
            update_arg[3] = arg[2];
            new UpdateRecMetadataAsyncTask().execute(update_arg);
        }
        // Moves on to the next recording, or finishes the activity when none is left.
        updateMetaData();
    }

    // Called when user clicks on Cancel button
    protected void doNegativeClick_RecordingDialog() {
        updateMetaData();
    }

    /**
     * Shows one RecordingDialog per server recording, with each answer calling back here until the
     * index reaches the count, e.g. with 2 recordings: dialog 0, dialog 1, then finish. With a
     * default name or auto record, it goes straight to finishing.
     */
    public void updateMetaData() {
        // if a default name is used or recording is automatic, the details were already
        // sent to the server, so skip the remaining recording dialogs
        if (m_bUseDefaultRecName || m_bAutoRecord) {
            // Skips all remaining dialogs by moving the index to the end.
            m_ServerRecIdx = m_ServerRecNum;
        }
        if (m_ServerRecIdx < m_ServerRecNum) {
            m_ServerRec = m_RawBroadcaster.getServerRecording(m_ServerRecIdx);
            DialogFragment dialogRec = RecordingDialog.newInstanceWithDetails(m_PostFormater.format(m_ServerRec.startTime),
                    m_PostFormater.format(m_ServerRec.endTime));
            dialogRec.setCancelable(false);
            // Show Recording dialog
            m_ServerRecIdx++;
            dialogRec.show(getFragmentManager(), "recordingdialog");
        } else {
            // All recordings handled, close this activity
            if (m_RawBroadcaster != null) {
                // Server recordings are cleared and the broadcaster dropped only once every dialog
                // is done, because the loop above reads them from it.
                m_RawBroadcaster.clearServerRec();
                m_RawBroadcaster = null;
            }
            finish();
        }
    }

    /**
     * startTime and endTime are static, so every instance shows the values from the latest
     * newInstanceWithDetails call.
     */
    public static class RecordingDialog extends DialogFragment {
        static String startTime;
        static String endTime;

        public static RecordingDialog newInstance() {
            RecordingDialog f = new RecordingDialog();
            return f;
        }

        /**
         * Create a new instance of RecordingDialog with details.
         */
        public static RecordingDialog newInstanceWithDetails(String start, String end) {
            RecordingDialog f = new RecordingDialog();
            startTime = start;
            endTime = end;
            return f;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            LayoutInflater factory = LayoutInflater.from(getActivity());
            final View textEntryView = factory.inflate(R.layout.recording, null);
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("Details for Recording from " + startTime + " to " + endTime);
            builder.setView(textEntryView);
            // Add the button
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String[] arg = new String[3];
                    arg[0] = ((EditText) textEntryView.findViewById(R.id.rec_name_edit)).getText().toString();
                    arg[1] = ((EditText) textEntryView.findViewById(R.id.rec_desc_edit)).getText().toString();
                    arg[2] = ((EditText) textEntryView.findViewById(R.id.rec_tags_edit)).getText().toString();
                    ((AndroidBroadcaster) getActivity()).doPositiveClick_RecordingDialog(arg);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    ((AndroidBroadcaster) getActivity()).doNegativeClick_RecordingDialog();
                    dialog.dismiss();
                }
            });

            return builder.create();
        }
    }

    /**
     * Measures the status bar and content top until they look valid, then lays out the surface.
     * After 3 failed attempts it gives up waiting and lays out with what it has.
     */
    private class GetWindowSizeAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {
        @Override
        protected void onPostExecuteSafe(Boolean result) {
            if (result) {
                setupSurface();
                m_CameraView.setKeepScreenOn(true);
            } else {
                m_iCreateSurfaceTrial++;
                new GetWindowSizeAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... arg0) {
            // runOnUiThread from this background thread only queues the measurement and returns,
            // so the checks below may read values from an earlier pass.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Rect rectgle= new Rect();
                    Window window= getWindow();
                    window.getDecorView().getWindowVisibleDisplayFrame(rectgle);
                    m_iStatusHeight= rectgle.top;
                    contentViewTop= window.findViewById(Window.ID_ANDROID_CONTENT).getTop();
                }
            });
            Boolean b;
            // Not ready while the status height is 0 or equal to the content top, for up to 3
            // attempts.
            if ((m_iStatusHeight == 0 || contentViewTop == m_iStatusHeight) && (m_iCreateSurfaceTrial < 3)) {
                b = false;
            } else {
                // A content top below the status bar is cached as the title bar height for later
                // onStart calls to compare against.
                if (contentViewTop > m_iStatusHeight && m_iStatusHeight > 0) {
                    SharedPreferences.Editor editor = getSharedPreferences("titlebar_height", MODE_PRIVATE).edit();
                    editor.putInt("titelbarHeight", contentViewTop);
                    editor.commit();
                }
                m_iStatusHeight = contentViewTop;
                b = true;
            }
            return b;
        }
    }

    /**
     * Fetches a broadcast credential from the web API instead of using the stored password; a null
     * reply finishes the activity.
     */
    private class CreateBroadcastOfflineAsyncTask extends AsyncTaskSafe<Boolean, Void, String> {
        Boolean initCodec;

        @Override
        protected String doInBackgroundSafe(Boolean... params) {
            initCodec = params[0];
            String res = WebAPI.getInstance().CreateBroadcastOffline("0.0.0.0", "Android");
            // Drops the first and last character of the reply, e.g. a 10-character reply gives the
            // middle 8.
            if (res != null)
                res = res.substring(1, res.length() - 1);

            return res;
        }

        @Override
        protected void onPostExecuteSafe(String result) {
            if (result != null) {
                startMviewBroadcaster(initCodec, result);
            } else {
                finish();
            }
        }
    }

    /**
     * Tears down the broadcaster in the background and starts a new one with the existing
     * encoders, then shows a cancelable progress dialog unless one is already visible. State 13
     * dismisses that dialog once the connection is back.
     */
    private class ReconnectingAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {
        @SuppressWarnings("deprecation")
        @Override
        protected void onPostExecuteSafe(Boolean result) {
            if (m_ProgressDialog == null || (m_ProgressDialog != null && !m_ProgressDialog.isShowing())) {
                m_ProgressDialog = ProgressDialog.show(AndroidBroadcaster.this, "",
                        "Connection lost, attempting to re-connect ...", true);
                m_ProgressDialog.setCancelable(true);
            }
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... arg0) {
            // The temporary mode 3 stops the buttons from acting while the old broadcaster shuts
            // down.
            m_iBroadcastingMode = 3; // 3 - it is bad naming but it stands for it is not "idle" but don't let user to attempt to stop broadcasting either
            m_iNumVievers = 0;
            if (m_RawBroadcaster != null) {
                m_RawBroadcaster.endBroadcasting();
            }
            m_RawBroadcaster = null;
            m_iBroadcastingMode = 0;
            startBroadcasting(false);
            return true;
        }
    }

    /**
     * Ends the broadcaster in the background, disposing it first only when it reports no error.
     * Afterwards it resets the GPS icon and starts the recording metadata dialogs, which end in
     * finish().
     */
    private class StopBroadcastingAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {
        @Override
        protected void onPostExecuteSafe(Boolean result) {
            Toast.makeText(AndroidBroadcaster.this, "End broadcasting", Toast.LENGTH_SHORT).show();
            turnONOffGpsIndicator(false);
            updateMetaData();
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... arg0) {
            m_iBroadcastingMode = 3; // 3 - it is bad naming but it stands for it is not "idle" but don't let user to attempt to stop broadcasting either
            m_iNumVievers = 0;
            if (m_RawBroadcaster != null && m_RawBroadcaster.gError == 0) {
                m_RawBroadcaster.dispose();
            }
            if (m_RawBroadcaster != null) {
                m_RawBroadcaster.endBroadcasting();
            }
            m_iBroadcastingMode = 0;
            return true;
        }
    }


    /**
     * Sends the location to the broadcaster when one exists and keeps it as the last location for
     * geo-tagging snapshots.
     */
    private class UpdateLocationAsynTask extends AsyncTaskSafe<Location, Void, Void> {
        @Override
        protected Void doInBackgroundSafe(Location... arg0) {
            if (m_RawBroadcaster != null)
                m_RawBroadcaster.updateLocation(arg0[0]);
            m_LastLocation = arg0[0];
            return null;
        }
    }

    private void showChatWindow() {
        // DialogFragment.show() will take care of adding the fragment
        // in a transaction.  We also want to remove any currently showing
        // dialog, so make our own transaction and take care of that here.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("chatwindow");
        if (prev != null) {
            ft.remove(prev);
        }

        ft.addToBackStack(null);

        // Create and show the dialog.
        ChatWindow newFragment = new ChatWindow();
        newFragment.show(ft, "chatwindow");
    }

    private void closeChatWindow() {
        Fragment prev = getFragmentManager().findFragmentByTag("chatwindow");
        if (prev != null) {
            // dismiss() also pops the back stack entry that showChatWindow added
            ((DialogFragment) prev).dismiss();
        }
    }

    public void sendChatMessage(String msg) {
        // Expects a live broadcaster; it is only nulled after a reconnect teardown or after the
        // metadata dialogs finish.
        m_RawBroadcaster.sendChatMessage(msg);
    }

    /**
     * Redraws the chat list and, while the window is open, scrolls to the last message after
     * layout. The second null check covers the window closing before the posted runnable runs.
     */
    public void updateChatList() {
        m_CustomChatAdapter.notifyDataSetChanged();
        if (m_ChatListView != null) {
            m_ChatListView.post(new Runnable() {
                @Override
                public void run() {
                    if (m_ChatListView != null)
                        m_ChatListView.setSelection(m_CustomChatAdapter.getCount() - 1);
                }
            });
        }
    }

    public ArrayAdapter<ChatManager.ChatMessage> getCustomChatAdapter() {
        return m_CustomChatAdapter;
    }

    /**
     * Builds each row from ChatManager's list by position, with a new view every time because
     * convertView is not reused. Session messages go in the middle, the broadcaster's own on the
     * right and viewers' on the left, with nickname and message HTML-escaped before the markup is
     * added.
     */
    public class CustomChatAdapter extends ArrayAdapter<ChatManager.ChatMessage> {

        /**
         * Shared field that each getView call overwrites with the row's text view before setting
         * its font size.
         */
        EditText chatMsgView;

        public CustomChatAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
        }

        public CustomChatAdapter(Context context, int textViewResourceId, ArrayList<ChatManager.ChatMessage> chatMessages) {
            super(context, textViewResourceId, chatMessages);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ChatManager.ChatMessage chatMsg  = ChatManager.getInstance().m_ChatMessages.get(position);
            View rowView;
            if (chatMsg.IsSessionMsg) {
                rowView = m_LayoutInflater.inflate(R.layout.chat_middle_listview, null);
                chatMsgView = (EditText)rowView.findViewById(R.id.ChatTextMiddle);
                chatMsgView.setText(chatMsg.Message);
                chatMsgView.setBackgroundColor(m_ChatBgColor);
            } else if (chatMsg.IsBroadcaster) {
                rowView = m_LayoutInflater.inflate(R.layout.chat_right_listview, null);
                chatMsgView = (EditText)rowView.findViewById(R.id.ChatTextRight);
                Spanned text_layout = Html.fromHtml("<small><b>" + Html.escapeHtml(chatMsg.Nickname) + "</b>,<i>"
                        + m_ChatDateFormater.format(chatMsg.Timestamp) + " </i></small><br>"
                        + Html.escapeHtml(chatMsg.Message) + " ");
                chatMsgView.setText(text_layout);
                chatMsgView.setBackgroundColor(m_ChatBgColor);
            } else {
                rowView = m_LayoutInflater.inflate(R.layout.chat_left_listview, null);
                chatMsgView = (EditText)rowView.findViewById(R.id.ChatTextLeft);
                Spanned text_layout = Html.fromHtml("<small><b> " + Html.escapeHtml(chatMsg.Nickname) + "</b>,<i>"
                        + m_ChatDateFormater.format(chatMsg.Timestamp) + "</i></small><br> "
                        + Html.escapeHtml(chatMsg.Message));
                chatMsgView.setText(text_layout);
                chatMsgView.setBackgroundColor(m_ChatOtherBgColor);
            }
            chatMsgView.setTextSize(m_ChatFontSize);
            return rowView;
        }
    }

    /**
     * Chat dialog that hooks the activity's list view and custom keyboard. onStop clears
     * m_ChatListView and m_bIsChatOn, so updateChatList stops scrolling and the chat button opens
     * the window again next time.
     */
    public static class ChatWindow extends DialogFragment {
        CustomKeyboard m_CustomKeyboard;
        EditText m_dEditText;

        public void onStop() {
            super.onStop();
            AndroidBroadcaster a = (AndroidBroadcaster) getActivity();
            a.m_ChatListView = null;
            a.m_bIsChatOn = false;
            if (m_CustomKeyboard.isCustomKeyboardVisible())
                m_CustomKeyboard.hideCustomKeyboard();
        }

        public Dialog onCreateDialog(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            AndroidBroadcaster a = (AndroidBroadcaster) getActivity();
            final Dialog dialog = new Dialog(getActivity(), R.style.ChatCustomTheme);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.chat_dialog);
            a.m_ChatListView = (ListView)dialog.findViewById(R.id.ChatView);
            a.m_ChatListView.setAdapter(((AndroidBroadcaster) getActivity()).getCustomChatAdapter());
            Button sendButton = (Button)dialog.findViewById(R.id.ChatSendButton);
            sendButton.setBackgroundColor(a.m_ChatBgColor);
            m_dEditText = (EditText)dialog.findViewById(R.id.ChatEditText);
            m_dEditText.setBackgroundColor(a.m_ChatBgColor);
            // The keyboard receives the activity's handler and is bound to the chat input field.
            m_CustomKeyboard = new CustomKeyboard(getActivity(), dialog, a.m_Handler,
                    R.id.keyboardview, R.xml.qwerty, R.xml.symbols, R.xml.symbols_shift, a.m_ChatBgColor);
            if (m_CustomKeyboard != null)
                m_CustomKeyboard.registerEditText(dialog, R.id.ChatEditText);
            // Reads the input field, sends its text through the broadcaster, then clears the
            // field.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AndroidBroadcaster) getActivity()).sendChatMessage(((EditText)dialog.findViewById(R.id.ChatEditText)).getText().toString());
                    m_dEditText.setText("");
                }

            });
            return dialog;
        }
    }

    /**
     * Timer task that feeds one fixed location into onLocationChanged each time it runs, so the
     * normal upload path is used.
     */
    private class FakeGPSGenerator extends TimerTask {
        public void run() {
            Location dummy = new Location("FakeGPS");
            dummy.setLatitude(-37.836395);
            dummy.setLongitude(144.993003);
            onLocationChanged(dummy);
        }
    }

    /**
     * The constructor starts the thread and then builds a handler on its looper, so posted work
     * runs on this thread.
     */
    private class CameraHandlerThread extends HandlerThread {
        Handler mHandler = null;

        CameraHandlerThread() {
            super("CameraHandlerThread");
            start();
            mHandler = new Handler(getLooper());
        }

        /**
         * notify() needs this object's monitor, which the synchronized method takes after the
         * waiting caller has released it in wait().
         */
        synchronized void notifyCameraOpened() {
            notify();
        }

        /**
         * The caller must already hold this object's monitor, as newOpenCamera does; that way the
         * posted open cannot notify before wait() starts. An interrupt is ignored and returns with
         * m_Camera possibly still null.
         */
        void openCamera() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    oldOpenCamera();
                    notifyCameraOpened();
                }
            });
            try {
                wait();
            }
            catch (InterruptedException e) {
            }
        }
    }

    /**
     * The preference holds user names separated by ";". A name found in it, ignoring case, skips
     * the guide (show_quick_guide true means found); otherwise the guide is shown and the name
     * recorded, e.g. list "a;b" with user "B" shows nothing.
     */
    public void checkStartQuickGuide() {
        // Check preferences - set of user names (separated by ;) who have already been shown the quick start guide
        String list_quick_guide_users = PreferenceManager.getDefaultSharedPreferences(this).getString("broadcasting_quick_guide_pref", "");
        if (!list_quick_guide_users.isEmpty()) {
            // Split a set of usernames, check them to see if user has already been shown quick guide
            String[] users_list = list_quick_guide_users.split(";");
            boolean show_quick_guide = false;
            for (int i = 0; i < users_list.length; i++) {
                if (m_sUsername.equalsIgnoreCase(users_list[i])) {
                    show_quick_guide = true;
                    break;
                }
            }
            if (!show_quick_guide) {
                showQuickStartGuide();
                addQuickGuideShown();
            }
        } else {
            showQuickStartGuide();
            addQuickGuideShown();
        }
    }

    /**
     * Appends the current user, e.g. "" becomes "u" and "a" becomes "a;u"; it does not check for
     * duplicates.
     */
    public void addQuickGuideShown() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        String list_quick_guide_users = PreferenceManager.getDefaultSharedPreferences(this).getString("broadcasting_quick_guide_pref", "");
        if (list_quick_guide_users.isEmpty())
            list_quick_guide_users = m_sUsername;
        else
            list_quick_guide_users = list_quick_guide_users + ";" + m_sUsername;
        editor.putString("broadcasting_quick_guide_pref", list_quick_guide_users);
        editor.commit();
    }

    /**
     * Compass angles in degrees after onSensorChanged converts them; SendGeoDataTask reads them
     * from a background thread.
     */
    public class RotationInfo {
        public float yaw;
        public float pitch;
        public float roll;
    }
}
