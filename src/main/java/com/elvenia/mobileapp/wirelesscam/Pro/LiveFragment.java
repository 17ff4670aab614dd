/*
 * Shows a wireless camera's live video, controls the camera and relays its stream to a server
 * broadcast. onCreate builds the layout, starts connecting behind a progress dialog and prepares
 * the renderer. From then on most work happens in onMessage, which reacts to the camera control,
 * stream and broadcaster by moving m_CamConnectState (181 connecting, 182 after a status reply,
 * 183 stream started, 185 stream stopped) and m_BroadcastingState. A dropped stream is retried
 * through RestartTimerTask, then by one RTSP restart, then the screen closes. cleanup,
 * stopCameraPreviewStream and restartLiveStream share mDestructionLock, so a timer-driven restart
 * cannot interleave with teardown.
 */
package com.elvenia.mobileapp.wirelesscam.Pro;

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
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.application.OncallBodycam;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.codec.AACDecoder;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteControl;
import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;
import com.elvenia.mobileapp.lib.externalcam.WirelessCamera;
import com.elvenia.mobileapp.lib.renderer.mViewRenderer;
import com.elvenia.mobileapp.lib.ui.HorizontalListView;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;
import com.elvenia.mobileapp.viewer.SnapshotSingleView;
import com.elvenia.mobileapp.wirelesscam.APSettingsDialog;
import com.elvenia.mobileapp.wirelesscam.CamBroadCastSettingsDialog;
import com.elvenia.mobileapp.wirelesscam.CamSysSettingsDialog;
import com.elvenia.mobileapp.wirelesscam.CamVideoSettingsDialog;
import com.elvenia.mobileapp.wirelesscam.common.BaseLiveFragmentActivity;

import java.io.RandomAccessFile;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the live-view screen itself: it sets its own content view, reads its launch intent and
 * finishes itself, and it receives clicks from its buttons and from the snapshot gallery.
 */
public class LiveFragment extends BaseLiveFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = LiveFragment.class.getSimpleName();
    /**
     * Every Log.w call in this class is guarded by this flag, so with true they all log.
     */
    private static final boolean DEBUG = true;

    /**
     * Filled from the CamIPAddress extra in onCreate before startConnectToCamera runs, and later
     * handed to both the control object and each WirelessCamera.
     */
    private String m_sIPAddress = "";
    /**
     * Holds the single pending restart so it can be cancelled before a new one is scheduled and in
     * cleanup.
     */
    private RestartTimerTask m_RestartTimerTask;
    /**
     * The SSID and password from the tether dialog are held here until message 119 confirms the
     * change and saveTetherDetails stores them.
     */
    private String m_sNewSSID = null;
    private String m_sNewPassword = null;
    /**
     * Time in milliseconds of the last snapshot taken from the button, used to keep snapshots at
     * least 8 seconds apart.
     */
    private long m_lLastSnapshotTime = 0;
    /**
     * Stays null until onCreateOptionsMenu runs; battery messages that arrive before then hit the
     * catch in case 920 and change nothing.
     */
    private MenuItem m_BatteryStatus = null;

    /**
     * Set when pre-record is switched on in the system settings dialog; GetStatusTimerTask then
     * restarts the live stream before it polls the status.
     */
    private boolean m_bRestartRtsp = false;
    /**
     * Counts RTSP restarts once the five stream reconnects are used up; message 100 resets it to
     * 0, and a drop that arrives while it is 1 closes the screen.
     */
    private int m_iRestartLiveStream = 0;

    /**
     * Scheduled on its own Timer 10 seconds after settings were sent, so it runs on that timer's
     * thread and re-reads the camera status.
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


    /**
     * Runs restartLiveStream on a timer thread, which only acts while the stream is in the stopped
     * state 185.
     */
    private class RestartTimerTask extends TimerTask {
        @Override
        public void run() {
            restartLiveStream();
        }
    }

    static {
        // Runs once when the class loads, turning on vector drawable support from resources so the
        // battery and toolbar icons can be built from vector drawables.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }
    /**
     * Gives the base class this class's log tag.
     */
    protected String getLogTag() {

        return TAG;
    }

    /**
     * Hands this activity to the base class as the click handler for its views.
     */
    protected View.OnClickListener getOnClickListener() {
        return this;
    }

    /**
     * The title is written into the toolbar_title view rather than through actionBar. The CamName
     * extra is shown when present, otherwise a fixed default name.
     */
    private void setActionBarTitle(ActionBar actionBar){
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        Intent i = getIntent();
        if(toolbarTitle != null && i != null){
            String camName = i.getStringExtra("CamName");
            if(camName != null){
                toolbarTitle.setText(camName);
            }else {
                toolbarTitle.setText("BWV Camera");
            }
        }
    }
    /**
     * The layout must be inflated before the toolbar and buttons are looked up. The camera
     * connection starts before the renderer is prepared, and both run only on the first creation
     * of this screen.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();


        Window win = getWindow();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Shows the home icon as an up button; pressing it runs the android.R.id.home branch of
        // onOptionsItemSelected.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);
        setActionBarTitle(actionBar);
        // setStatusBarColor exists only from API 21, so older devices keep the default colour.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {

            win.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));

        }

        // Without a launch intent no connection is started and m_sIPAddress stays empty.
        Intent startIntent = getIntent();
        if(startIntent != null){
            m_sIPAddress = startIntent.getStringExtra("CamIPAddress");

            startConnectToCamera();
        }


        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        // Unless the skip preference is set, missing mobile data hides both the broadcast and the
        // server-record buttons, because broadcasting goes out over the mobile connection.
        if(!prfs.getBoolean("wificam_skip_tether_pref", false)) {
            if(!ApplicationObserver.getInstance().checkMobileConnection(getApplicationContext())) {
                Toast.makeText(this, "Internet connection over mobile is off. You won't be able to broadcast.", Toast.LENGTH_LONG).show();
                if(m_BroadcastButton != null) {
                    m_BroadcastButton.setVisibility(View.INVISIBLE);
                }
                if(m_ServerRecButton != null) {
                    m_ServerRecButton.setVisibility(View.INVISIBLE);
                }
            }
        }
        // Account rights are a bit mask; for example 0x0030 & 0x0010 gives 0x0010 and keeps the
        // buttons, while 0x0020 & 0x0010 gives 0 and hides them.
        if((prfs.getInt("account_rights_pref", 0) & 0x0010) == 0){
            if(m_BroadcastButton != null) {
                m_BroadcastButton.setVisibility(View.INVISIBLE);
            }
            if(m_ServerRecButton != null) {
                m_ServerRecButton.setVisibility(View.INVISIBLE);
            }
            Toast.makeText(this, "Your account cannot broadcast.", Toast.LENGTH_SHORT).show();
        }

        // Starts the renderer with no stream yet; startLiveStream later unblocks it once the
        // camera sends video.
        prepareForPreview();
    }

    /**
     * Finds the buttons and wires their clicks, sizes the video view once the screen has a width,
     * and attaches the snapshot gallery. The server-record button starts hidden and without a
     * click listener until a broadcast starts (case 13 of message 30).
     */
    public void initLayout() {
        setContentView(R.layout.wifilive_fragment);

        m_WifiCamRecButton = (ImageButton)findViewById(R.id.WifiCamRecordingButton);

        m_SnapshotButton = (ImageButton)findViewById(R.id.CamSnapshotButton);

        m_BroadcastButton = (ImageButton)findViewById(R.id.CamBroadcastButton);

        m_ServerRecButton  = (Button)findViewById(R.id.CamRecordingButton);
        m_BroadcastButton.setOnClickListener(this);
        m_SnapshotButton.setOnClickListener(this);
        m_WifiCamRecButton.setOnClickListener(this);
        activateRecordingButton(false);
        m_RenderView = (SurfaceView)findViewById(R.id.CamView);

        // The video view is sized to 16:9 from the root width. For example, a width of 1080 gives
        // (1080 * 9) / 16 = 607 after integer division.
        findViewById(android.R.id.content).getRootView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_ViewWidth = findViewById(android.R.id.content).getRootView().getWidth();

                // Early layout passes can report width 0; the listener stays registered until a
                // real width arrives.
                if(m_ViewWidth > 0) {
                    m_ViewHeight = (m_ViewWidth * 9) / 16;
                    if(DEBUG) Log.w(TAG, "Live fragment " + Integer.toString(m_ViewWidth) + "x" + Integer.toString(m_ViewHeight));

                    m_RenderView.getLayoutParams().height = m_ViewHeight;
                    m_RenderView.getLayoutParams().width = m_ViewWidth;

                    // Removing the listener here means the view is sized only once, even if the
                    // layout changes later.
                    findViewById(android.R.id.content).getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                    // If the stream is already in state 184 when the size becomes known, the
                    // renderer is given the new size right away.
                    if(m_CamConnectState == 184) {
                        if (m_VideoRenderer != null) {
                            m_VideoRenderer.setParamVideoFormat(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                        }
                    }
                }
            }
        });

        // Thumbnails are appended to this adapter by SnapshotCreatingTask, and a tapped position
        // opens the matching snapshot.
        m_ImageAdapter = new ImageAdapter(this);
        m_Gallery = (HorizontalListView)findViewById(R.id.WifiSnapshotGallery);
        m_Gallery.setAdapter(m_ImageAdapter);
        m_Gallery.setOnItemClickListener(this);
    }


    /**
     * The auto-record preference is read again on every start, so a change made on another screen
     * applies when the user returns.
     */
    public void onStart() {
        super.onStart();

        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        m_bAutoCameraRec = prfs.getBoolean("wificam_auto_local_rec_broadcast_oncall_pref", false);
    }

    /**
     * Runs at most once: the DESTROYED check under mDestructionLock turns later calls from
     * onDestroy or the home button into no-ops. The pending restart is cancelled first, so a timer
     * cannot restart the stream during teardown.
     */
    protected void cleanup() {
        synchronized (mDestructionLock) {
            if (mState == STATE.DESTROYED) {
                return;
            }

            mState = STATE.DESTROYED;

            if(m_RestartTimerTask != null) m_RestartTimerTask.cancel();

            dismissProgressDialogIfShowing();

            if (mReconnectTimer != null) {
                mReconnectTimer.cancel();
                mReconnectTimer = null;
            }

            // Stops the server broadcast only if it has gone past state 171.
            if(m_BroadcastingState > 171) {
                stopBroadcastToServer(false);
            }

            // The stream and renderer are stopped before the camera connection is dropped, and
            // snapshots are cleared before the base class cleans up.
            stopPreview();

            disconnectFromCamera();

            if(m_SnapshotManager != null) {
                m_SnapshotManager.clearSnapshots();
            }

            super.cleanup();
        }
    }

    public void onStop() {
        super.onStop();
    }

    /**
     * The home button already ran cleanup, so the state check keeps it from running twice.
     */
    public void onDestroy() {
        if (mState != STATE.DESTROYED) {
            cleanup();
        }

        super.onDestroy();
    }

    /**
     * Gets the shared renderer instance and starts it. Audio playback follows m_bAudioEnabled and
     * the master-stream audio preference. Audio/video sync is turned off, and the audio and video
     * sub-renderers are kept for onMessage and the layout listener.
     */
    private void prepareForPreview() {
        m_Renderer = mViewRenderer.getInstance();

        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        m_Renderer.initialize(m_bAudioEnabled, true, prfs.getBoolean("wificam_master_stream_audio_pref", false));
        m_Renderer.setParamAudioVideoSyncEnabled(false);
        m_VideoRenderer = m_Renderer.getVideoRenderer();
        m_AudioRenderer = m_Renderer.getAudioRenderer();

            m_Renderer.play();

    }

    /**
     * Releases the renderer and clears every renderer and camera reference. Later messages then
     * find null and skip the work, for example case 101 takes the branch without an audio
     * renderer.
     */
    private void stopPreview() {
        if (m_WirelessCamera != null) {
            m_WirelessCamera.stopPreview();
        }
        if (m_Renderer != null) {
            m_Renderer.pause();
            m_Renderer.flush();
            m_Renderer.release();
            m_Renderer = null;
            m_AudioRenderer = null;
            m_VideoRenderer = null;
        }
        m_WirelessCamera = null;
    }

    /**
     * Handles every event from the camera control, the wireless stream and the broadcaster, keyed
     * by msg.what, with extra values read from the message's data bundle.
     */
    protected void onMessage(Message msg) {
        switch(msg.what) {
            // Case 101: when the stream connects while a broadcast is live (172), camera audio is
            // routed to the broadcaster again. The AAC decoder then plays into an 8000 Hz mono
            // 16-bit audio renderer, or gets only the handler when the renderer has been released.
            case 101: {
                if (m_BroadcastingState == 172) {
                    m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
                }

                AACDecoder aac_thread = AACDecoder.getInstance();
                if (m_AudioRenderer != null) {
                    m_AudioRenderer.setParamAudioFormat(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    m_bFirstConn = false;
                    aac_thread.setup(m_Handler, m_AudioRenderer);
                } else {
                    aac_thread.setup(m_Handler);
                }
            }
            break;

            // Disconnect messages. In states 180 and 181 the screen simply closes. In 183 and 184
            // the stream is stopped and a reconnect is tried. Other states ignore the drop.
            case -4:
            case -2:
            case 500: {
                if(DEBUG) Log.w(TAG, "Camera disconnected " + Integer.toString(m_CamConnectState));
                switch(m_CamConnectState) {
                    case 180:
                    case 181:
                        finish();
                        break;
                    case 183:
                    case 184: {
                        stopCameraPreviewStream();
                        // While a broadcast is live, recording is started on the camera if it is
                        // not already recording, so the camera keeps recording while the stream is
                        // down.
                        if(m_BroadcastingState == 172) {
                            if(getCameraRecordStatus() == false) {
                                mCameraControl.startRecord();
                            }
                        }

                        if(DEBUG) Log.w(TAG, "+++++++++++ STOP LIVE STREAM " + Integer.toString(m_iReconnectTrial));
                        // Trials 0 to 4 each schedule a restart 1 second later, which gives five
                        // attempts. The sixth drop turns RTSP off and on once and schedules one
                        // more restart. The drop after that closes the screen, unless message 100
                        // has reset both counters in between.
                        if (m_iReconnectTrial < 5) {
                            // Any pending restart is cancelled before a new one is scheduled, so
                            // only one RestartTimerTask exists at a time.
                            if(m_RestartTimerTask != null) m_RestartTimerTask.cancel();
                            m_RestartTimerTask = new RestartTimerTask();
                            mTimer.schedule(m_RestartTimerTask, 1000);
                            if(DEBUG) Log.w(TAG, "reconnect stream " + Integer.toString(m_iReconnectTrial));
                            m_iReconnectTrial ++;
                        } else {
                            if(m_iRestartLiveStream == 0) {
                                //retry RTSP
                                mCameraControl.rtspControl(false);
                                mCameraControl.rtspControl(true);

                                m_iRestartLiveStream++;
                                if (m_RestartTimerTask != null) m_RestartTimerTask.cancel();
                                m_RestartTimerTask = new RestartTimerTask();
                                mTimer.schedule(m_RestartTimerTask, 1000);
                            } else {
                                finish();
                            }
                        }
                        break;
                    }
                    default:
                        if(DEBUG) Log.w(TAG, "Camera disconnected -> do nothing ... state " + Integer.toString(m_CamConnectState));
                        break;

                }
            }
            break;

            case 30:
                // Broadcaster state changes arrive under the BroadcastState key of the bundle.
                switch (msg.getData().getInt("BroadcastState")) {
                    // Broadcaster state 22 resets the viewer count to zero.
                    case 22:
                        m_iViewerNum = 0;
                        break;

                    // Broadcaster state 24 returns the broadcasting state to 170.
                    case 24:
                        m_BroadcastingState = 170;
                        break;

                    // The broadcast is up. The button turns green, the server-record button
                    // appears, and the state becomes 172. If viewers or server recording were
                    // already present, the broadcaster is told it has a viewer. Then GPS updates
                    // and automatic server recording start if enabled. The progress dialog and
                    // reconnect timer are cleared even when the stream object is gone.
                    case 13: {
                        if (m_WirelessCamera != null) {
                            m_BroadcastButton.setColorFilter(ContextCompat.getColor(getBaseContext(),
                                    R.color.web_green_mots));
                            activateRecordingButton(true);
                            m_BroadcastingState = 172;
                            if(m_iViewerNum != 0 || m_bServerRec == true) {
                                m_Broadcaster.setHasViewer(true);
                            }

                            SharedPreferences.Editor prfsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            prfsEditor.putBoolean("wificam_fast_started_pref", true);
                            prfsEditor.commit();
                            m_bFastStart = false;

                            if(m_bUseGPS) {
                                m_Broadcaster.startGPSUpdates(getApplicationContext());

                                adjustGpsIndicator();
                            }

                            if(m_bAutoServerRec) {
                                m_Broadcaster.SendRecordRequest();
                            }

                        }

                        dismissProgressDialogIfShowing();

                        if (mReconnectTimer != null) {
                            mReconnectTimer.cancel();
                            mReconnectTimer = null;
                        }

                        mIsReconnecting = false;
                    }
                    break;

                    // The JPEG stream kept here is used by SnapshotCreatingTask to send snapshots
                    // while broadcasting.
                    case 8:
                        m_JpegSender = m_Broadcaster.getJpegStream();
                        break;
                    // Cases 4 and 6 connect the camera's video and audio output to the
                    // broadcaster's streams, but only while a stream object exists.
                    case 4:
                        if (m_WirelessCamera != null) {
                            m_WirelessCamera.setupVideoSender(m_Broadcaster.getVideoStream());
                        }
                        break;

                    case 6:
                        if (m_WirelessCamera != null) {
                            m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
                        }
                        break;
                }
                break;

                // Message 34 takes a snapshot. Message 37 means server recording has started: it
                // marks the broadcast as having a viewer, switches the button to its stop icon and
                // also takes a snapshot.
                case 34:
                   takeSnapshot();
                    break;
                case 37:
                    m_bServerRec = true;
                    m_Broadcaster.setHasViewer(true);
                    m_ServerRecButton.setBackgroundResource(R.drawable.rec_stop_small);
                    takeSnapshot();
                    break;

                // Viewers are counted only after the broadcast passes state 170. The count decides
                // whether setHasViewer(false) may be sent when server recording stops. For
                // example, with two joins and one leave the count is 1, so stopping the server
                // recording keeps the viewer flag on.
                case 35:
                    if(m_BroadcastingState > 170) {
                        m_iViewerNum++;
                    }
                    if(m_BroadcastingState == 172) {
                        m_Broadcaster.setHasViewer(true);
                    }
                    break;

                case 36:
                    if(m_BroadcastingState > 170) {
                        m_iViewerNum--;
                    }
                    break;

                // Server recording has stopped; the viewer flag is cleared only if no viewers
                // remain.
                case 39:
                    m_bServerRec = false;
                    if(m_BroadcastingState == 172 && m_iViewerNum == 0) {
                        m_Broadcaster.setHasViewer(false);
                    }
                    break;

                // Message 41 refreshes the GPS indicator.
                case 41:
                    adjustGpsIndicator();
                    break;

                // Resets both retry counters. After a reconnect (trial above 0) the recording
                // status is asked again, because the disconnect branch may have started recording
                // during the drop.
                case 100:
                    if(m_iReconnectTrial > 0) {
                        CameraSettings cam_set = mCameraControl.getCamSettings();
                        mCameraControl.getRecordingStatus(cam_set.PreRecord);
                    }
                    m_iReconnectTrial = 0;
                    m_iRestartLiveStream = 0;
                    break;

                // A status reply. The first one, while in state 181, moves to 182 and starts the
                // live stream. Every status reply also asks for the recording status using the
                // camera's pre-record setting.
                case 129: {
                    if(m_CamConnectState == 181) {

                        m_CamConnectState = 182;
                        startLiveStream();
                        m_bFirstConn = true;
                    }
                    CameraSettings cam_set = mCameraControl.getCamSettings();
                    mCameraControl.getRecordingStatus(cam_set.PreRecord);
                }
                    break;

                // Message 102 closes the screen.
                case 102:
                    finish();
                    break;

                // Raises the state to at least 182 without starting the stream; a higher state is
                // left unchanged.
                case 123:
                    if(m_CamConnectState < 182) {
                        m_CamConnectState = 182;
                    }
                    break;

                // Recording-status messages only set the record button state. 911 and 116 also ask
                // for the remaining recording time, which comes back as message 133.
                case 912:
                case 914:
                    setCameraRecordStatus(false);
                    break;

                case 910:
                    setCameraRecordStatus(true);
                    break;

                case 911:
                    setCameraRecordStatus(false);
                    mCameraControl.getMovieMaxRecordingTime();
                    break;

                case 913:
                    setCameraRecordStatus(true);
                    break;

                case 915:
                    setCameraRecordStatus(false);
                    break;

                case 917:
                    setCameraRecordStatus(true); // 917: the camera records (9008/9018 status 1), as Lite reads it
                    break;

                // Message 112: the snapshot request failed, so only a toast is shown.
                case 112: {
                    Toast.makeText(getBaseContext(), "Failed to get snapshot", Toast.LENGTH_LONG).show();
                }
                    break;

                // The camera's snapshot has been stored as tmp.jpg; it is read and added to the
                // gallery off the UI thread.
                case 113:
                    new SnapshotCreatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                    break;

                // MaxRecTime is in seconds and is shown as whole minutes, so 3599 shows as 59.
                case 133:{
                    int maxRecTime = msg.getData().getInt("MaxRecTime", 0);
                    Toast.makeText(getBaseContext(), "Camera can record further " + Integer.toString(maxRecTime/60) + " minutes." , Toast.LENGTH_LONG).show();
                }
                break;

                // The firmware version requested in startConnectToCamera is stored in preferences.
                case 110:
                {
                    String version = msg.getData().getString("version");
                    SharedPreferences.Editor prfsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                    prfsEditor.putString("wificam_version_pref", version);
                    prfsEditor.commit();
                    break;
                }

                case 114:
                    setCameraRecordStatus(true);
                    break;

                case 116:
                    setCameraRecordStatus(false);
                    mCameraControl.getMovieMaxRecordingTime();
                    break;

                // A failed start or stop sets the record state back to what it was before the
                // request.
                case 115:

                    Toast.makeText(this, "Start recording failed.", Toast.LENGTH_SHORT).show();
                    setCameraRecordStatus(false);
                    break;

                case 117:
                    Toast.makeText(this, "Stop recording failed.", Toast.LENGTH_SHORT).show();
                    setCameraRecordStatus(true);
                    break;

                // Message 118 only dismisses the progress dialog shown for the tether change.
                case 118:
                    dismissProgressDialogIfShowing();
                    break;

                // Stores the SSID and password held by doPositiveClick_TetherSettingsDialog, then
                // closes the progress dialog and the screen.
                case 119:
                    saveTetherDetails();
                    dismissProgressDialogIfShowing();
                    finish();
                    break;

                // The wificamsetting value names the setting that failed; codes without a case are
                // ignored.
                case 120:
                    int setting = msg.getData().getInt("wificamsetting");
                    switch(setting) {

                        case 9001:
                            Toast.makeText(getBaseContext(), "Failed to set live frame rate", Toast.LENGTH_LONG).show();
                            break;
                        case 9002:
                            Toast.makeText(getBaseContext(), "Failed to set live bitrate", Toast.LENGTH_LONG).show();
                            break;
                        case 2002:
                            Toast.makeText(getBaseContext(), "Failed to set recording resolution", Toast.LENGTH_LONG).show();
                            break;
                        case 9006:
                            Toast.makeText(getBaseContext(), "Failed to set recording quality", Toast.LENGTH_LONG).show();
                            break;
                        case 2003:
                            Toast.makeText(getBaseContext(), "Failed to set cyclic recording", Toast.LENGTH_LONG).show();
                            break;
                    }
                    break;

                // This message has no effect.
                case 121:
                    break;

                // Messages 904 and 905: the camera is offline, so a toast is shown and the screen
                // closes.
                case 904:
                case 905:
                    Toast.makeText(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG).show();
                    finish();
                    break;
                // Storage is full: a live broadcast is stopped, then camera recording is stopped.
                case 907:
                    Toast.makeText(getBaseContext(), "Camera storage full. ", Toast.LENGTH_LONG).show();
                    if(m_BroadcastingState == 172) {
                        stopBroadcastToServer(false);
                    }
                    mCameraControl.stopRecord();
            break;

                // BatteryLevel arrives as a string. 0 shows full, 1 shows 75%, 2 shows 25%, 3 and
                // 4 show empty, 5 shows charging, and other values leave the icon unchanged.
                case 920: {
                    int level;
                    try {
                        level = Integer.parseInt(msg.getData().getString("BatteryLevel"));
                        switch (level) {
                            case 0:
                                m_BatteryStatus.setIcon(getIconDrawable(R.drawable.mots_battery_100));
                                break;
                            case 1:
                                m_BatteryStatus.setIcon(getIconDrawable(R.drawable.mots_battery_75));
                                break;
                            case 2:
                                m_BatteryStatus.setIcon(getIconDrawable(R.drawable.mots_battery_25));
                                break;
                            case 3:
                            case 4:
                                m_BatteryStatus.setIcon(getIconDrawable(R.drawable.mots_battery_empty));
                                break;
                            case 5:
                                m_BatteryStatus.setIcon(getIconDrawable(R.drawable.mots_battery_charging));
                                break;
                        }
                    } catch (Exception e) {
                        // unparsable level or menu not created yet: leave the icon as it is
                    }
                }
                break;

            default:
                break;

        }
    }

    /**
     * Builds a vector icon from the given resource, tinted with the ash colour so all battery
     * icons look alike.
     */
    private VectorDrawableCompat getIconDrawable(int i) {
        VectorDrawableCompat vectorDrawableCompat = VectorDrawableCompat.create(getResources(), i, getTheme());
        vectorDrawableCompat.setTint(ContextCompat.getColor(this, R.color.ash_mots));
        return vectorDrawableCompat;
    }

    /**
     * Switches the server-record button between shown and active, and hidden. The click listener
     * is attached only the first time it is activated.
     */
    public void activateRecordingButton(boolean on) {
            m_ServerRecButton.setActivated(on);
            if(on) {
                m_ServerRecButton.setVisibility(View.VISIBLE);
                m_ServerRecButton.setOnClickListener(this);
            } else {
                m_ServerRecButton.setVisibility(View.INVISIBLE);
            }
    }

    /**
     * Does nothing while the progress dialog is showing, so a second call cannot create a second
     * control object. A preference picks which control class is used. The control is then given
     * the handler and the current time, and is asked for the firmware version (reply 110) and the
     * status (reply 129).
     */
    public void startConnectToCamera() {
        if (m_ProgressDialog == null || !m_ProgressDialog.isShowing()) {
            m_CamConnectState = 181;
            m_ProgressDialog = ProgressDialog.show(LiveFragment.this, "", "", true);
            m_ProgressDialog.setCancelable(true);

            if(DEBUG) Log.w(TAG, "startConnectToCamera " + m_sIPAddress);
            if(OncallBodycam.isMatrixCamera(PreferenceManager.getDefaultSharedPreferences(getBaseContext()))) {
                mCameraControl = new DiamanteControl(m_sIPAddress);
            } else {
                mCameraControl = new NovatekControl(m_sIPAddress);
            }

            mCameraControl.setHandler(m_Handler, getApplicationContext(), true);
            mCameraControl.setDateTime(new Date());
            mCameraControl.getFirmwareVersion();
            mCameraControl.getStatus();
        }
    }

    /**
     * Called from the first status reply. It creates a fresh WirelessCamera for the same address
     * and starts its connection, and lets the renderer take frames again.
     */
    public void startLiveStream() {
        m_CamConnectState = 183;
        m_WirelessCamera = new WirelessCamera(m_sIPAddress,PreferenceManager.getDefaultSharedPreferences(this));

        m_WirelessCamera.setHandler(m_Handler);
        m_WirelessCamera.startLiveConnect();
        if(m_Renderer != null) {
            m_Renderer.unBlock();
        }

    }


    /**
     * Moves to state 185, the only state restartLiveStream acts on. While broadcasting, the video
     * and audio senders are detached before preview stops, and the renderer is blocked and reset.
     * The record state is cleared until message 100 asks for it again.
     */
    protected void stopCameraPreviewStream() {
        synchronized (mDestructionLock) {
        m_CamConnectState = 185;
        if (m_WirelessCamera != null) {
            if(m_BroadcastingState == 172) {
                m_WirelessCamera.setupVideoSender(null);
                m_WirelessCamera.setupAudioSender(null);
            }
            m_WirelessCamera.stopPreview();
            if (m_Renderer != null) {
                m_Renderer.block();
                m_Renderer.reset();
            }

        }

        setCameraRecordStatus(false);
        if(DEBUG) Log.w(TAG, "stopCameraPreviewStream: m_CamConnectState " + Integer.toString(m_CamConnectState));
        }
    }

    /**
     * Acts only in state 185, so stale or repeated restart timers do nothing. It reuses the
     * existing WirelessCamera. If stopPreview has already cleared it, only the state and renderer
     * change.
     */
    public void restartLiveStream() {

        if(DEBUG) Log.w(TAG, "restartLiveStream: m_CamConnectState " + Integer.toString(m_CamConnectState));
        synchronized (mDestructionLock) {
        if(m_CamConnectState == 185) {

            m_CamConnectState = 183;
            if (m_WirelessCamera != null) {
                m_WirelessCamera.startLiveConnect();
            }
            if (m_Renderer != null) {
                m_Renderer.unBlock();
            }
            if(DEBUG) Log.w(TAG, "restartLiveStream: m_CamConnectState " + Integer.toString(m_CamConnectState));
        }
        }

    }


    /**
     * The result arrives later as message 113 (file ready) or 112 (failure).
     */
    public void takeSnapshot() {
        mCameraControl.takeSnap();
    }

    public void onClick(View arg0) {
        switch(arg0.getId()) {
            // The server-record button works only during a live broadcast (172). Starting only
            // sends a request and waits for message 37, while stopping updates the flag, the
            // viewer state and the icon at once.
            case R.id.CamRecordingButton:
                if(m_BroadcastingState == 172) {
                    if (m_bServerRec == true) {
                        m_Broadcaster.SendStopRecordRequest("Oncall WiFi Pro", " ", " ");
                        m_bServerRec = false;
                        if(m_BroadcastingState == 172 && m_iViewerNum == 0) {
                            m_Broadcaster.setHasViewer(false);
                        }
                        m_ServerRecButton.setBackgroundResource(R.drawable.control_rec_small);
                    } else {
                        m_Broadcaster.SendRecordRequest();
                    }
                }
                break;

            // Needs the connection to have reached at least 182. With auto-record on and the
            // camera idle, recording starts first. When preRecordStatus() returns 0, the stream is
            // stopped and restarted 1 second later on a separate Timer, and the broadcast is not
            // started from this click. Every start path sets state 171.
            case R.id.CamBroadcastButton:
                if(m_CamConnectState >= 182) {
                    if (m_BroadcastingState == 172) {
                        stopBroadcastToServer(false);
                    } else {
                        if (m_bAutoCameraRec && !getCameraRecordStatus()) {
                            mCameraControl.startRecord();
                            mIsAutoRecording = true;
                            if (mCameraControl.preRecordStatus() == 0) {
                                // without pre-record the live stream is restarted after recording starts
                                stopCameraPreviewStream();

                                Timer recon_timer = new Timer();
                                if(m_RestartTimerTask != null) {
                                    m_RestartTimerTask.cancel();
                                }
                                m_RestartTimerTask = new RestartTimerTask();
                                recon_timer.schedule(m_RestartTimerTask, 1000);
                            } else {
                                startBroadcastToServer(true);
                            }
                        } else {
                            startBroadcastToServer(true);
                        }
                        m_BroadcastingState = 171;
                    }
                }
                break;

            // Snapshots are taken only in state 184 and at most once per 8000 ms. For example,
            // after one at 10000 a click at 17000 is ignored and one at 18001 is taken.
            case R.id.CamSnapshotButton:
                if(m_CamConnectState == 184) {
                    long actual_time = System.currentTimeMillis();
                    if(actual_time - m_lLastSnapshotTime > 8000) {
                        takeSnapshot();
                        m_lLastSnapshotTime = actual_time;
                    }
                }
                break;

            // Camera recording cannot be toggled once the broadcast has passed state 171;
            // otherwise the button flips it based on the current record state.
            case R.id.WifiCamRecordingButton:
                if(m_BroadcastingState > 171) {
                    Toast.makeText(getBaseContext(), "Recording is started and can't be changed while broadcasting.", Toast.LENGTH_SHORT).show();
                } else {
                    if (getCameraRecordStatus()) {
                        mCameraControl.stopRecord();
                    } else {
                        mCameraControl.startRecord();
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * Positions below m_iSnapshotNum open that snapshot in a single-view screen with sharing
     * turned off; other positions only show an error toast.
     */
    @SuppressWarnings("rawtypes")
    public void onItemClick(AdapterView parent, View v, int pos, long id) {
        if(pos < m_iSnapshotNum) {
            Intent viewing_intent = new Intent(this, SnapshotSingleView.class);
            viewing_intent.putExtra("SnapshotId", pos);
            viewing_intent.putExtra("SnapshotSharable", false);
            startActivity(viewing_intent);
        } else {
            Toast.makeText(this, "Error: Snapshot nr. " + id + " does not exist", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Keeps the battery menu item so message 920 can change its icon.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.wificam_menu, menu);
        m_BatteryStatus = menu.findItem(R.id.BatteryStatus);
        return true;
    }

    /**
     * The home button runs cleanup before finish, so the camera is released right away. Every
     * settings item needs rights bit 0x0800, for example 0x0801 & 0x0800 is above 0 and passes.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                cleanup();
                finish();
                break;
            case R.id.WifiCamAbout:
                createVersionDialog();
                break;
            case R.id.WifiCamSettings:
                if ((m_AccountRights & 0x0800) > 0) {
                    setWifiCamSettings();
                } else {
                    Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.WifiCamSysSettings:
                if ((m_AccountRights & 0x0800) > 0) {
                    setWifiCamPowerSettings();
                } else {
                    Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.CamBroadcastSettings:
                if((m_AccountRights & 0x0800) > 0) {
                    setBroadCastSettings();
                } else {
                    Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                }
                break;


            case R.id.WifiCamAPSettings:
                if ((m_AccountRights & 0x0800) > 0) {
                    setAPSettings();
                } else {
                        Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }


    /**
     * Any existing dialog with the same tag is removed in the same transaction before the new one
     * is shown, so only one copy is ever on screen. It can't be cancelled, so the user must
     * confirm or use its own buttons.
     */
    public void setWifiCamSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CamDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        CamVideoSettingsDialog newFragment;
            newFragment = CamVideoSettingsDialog.newInstanceWithDetails(1);
        newFragment.setCancelable(false);
        newFragment.show(ft, "CamDialogFragment");
    }

    /**
     * Uses the same pattern as the video settings dialog, under its own tag; confirming calls
     * doPositiveClick_CamSysSettingsDialog.
     */
    public void setWifiCamPowerSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CamSysDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create the DialogFragment using the passed in arguments
        CamSysSettingsDialog newFragment = CamSysSettingsDialog.newInstanceWithDetails(1);

        newFragment.setCancelable(false);
        newFragment.show(ft, "CamSysDialogFragment");
    }

    /**
     * Uses the same remove-then-show pattern for the broadcast settings dialog, under its own tag.
     */
    public void setBroadCastSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CamBroadCastSettingsFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create the DialogFragment using the passed in arguments
        CamBroadCastSettingsDialog newFragment = CamBroadCastSettingsDialog.newInstanceWithDetails(1);

        newFragment.setCancelable(false);
        newFragment.show(ft, "CamBroadCastSettingsFragment");
    }

    /**
     * The dialog is filled in from the stored tether SSID and password, which are empty strings
     * when none has been saved.
     */
    public void setAPSettings() {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        String ssid = prfs.getString("wificam_tether_ssid_pref", "");
        String password = prfs.getString("wificam_tether_password_pref", "");

        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("APDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }

        // Create the DialogFragment using the passed in arguments
        APSettingsDialog newFragment = APSettingsDialog.newInstanceWithDetails(ssid, password, 1);

        newFragment.setCancelable(false);
        newFragment.show(ft, "APDialogFragment");
    }

    /**
     * Shows a progress dialog, keeps the new values for saveTetherDetails and sends them to the
     * camera. The reply message 119 saves them and closes the screen, and 118 only closes the
     * dialog.
     */
    public void doPositiveClick_TetherSettingsDialog(String ssid, String password) {
        m_ProgressDialog = ProgressDialog.show(LiveFragment.this, "", "", true);
        m_ProgressDialog.setCancelable(true);

        m_sNewSSID = ssid;
        m_sNewPassword = password;
            mCameraControl.setAPSettings(ssid, password);

        if(DEBUG) Log.w(TAG, "OK tether " + ssid);
    }

    /**
     * commit writes synchronously, so the values are stored before finish runs in case 119.
     */
    private void saveTetherDetails() {
        SharedPreferences prfs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor prfsEditor = prfs.edit();
        prfsEditor.putBoolean("wificam_tether_changed_pref", true);
        prfsEditor.putString("wificam_tether_ssid_pref", m_sNewSSID);
        prfsEditor.putString("wificam_tether_password_pref", m_sNewPassword);
        prfsEditor.commit();
    }

    public CameraSettings getCamSettings() {
        return mCameraControl.getCamSettings();
    }

    /**
     * Each switch becomes 1 or 0 and is sent only when it differs from the camera's cached
     * settings, so unchanged settings cause no traffic. The thresholds, delay and sampling count
     * are compared as given.
     */
    public void doPositiveClick_CamSysSettingsDialog(int PowerMode, boolean reset, boolean PreRec, boolean LedPower, boolean LowPower,
                                                     boolean LedRec, boolean LedSnap, boolean LedFlash, boolean LedWifi,
                                                     boolean Beep, boolean Vibration, boolean IrMode, boolean IrOpen, int LightOnThreshold,
                                                     int LightOffThreshold, int IrDelay, int IrSamplingTimes) {

        boolean need_reset = false;
        CameraSettings mSettings = mCameraControl.getCamSettings();

        if(PowerMode != mSettings.PowerMode) {
            mCameraControl.setPowerMode(PowerMode);
        }

        int prerec;
        if(PreRec) {
            prerec = 1;
        } else {
            prerec = 0;
        }
        // Pre-record cannot change while recording, so recording is stopped first. Turning it on
        // also arms a stream restart for the next status poll.
        if(prerec != mSettings.PreRecord) {
            if(getCameraRecordStatus()) {
                Toast.makeText(this, "Recording will be stopped to change Pre-record mode.", Toast.LENGTH_SHORT).show();
                mCameraControl.stopRecord();
            }
            mCameraControl.setPreRecordState(prerec);

            if(prerec == 1) {
                m_bRestartRtsp = true;

            }
        }

        // A reset is sent at once, but the camera restart is requested only after all other
        // settings have been sent.
        if(reset) {
            mCameraControl.setSystemReset();
            need_reset = true;
        }

        int ledpower;
        if(LedPower) {
            ledpower = 1;
        } else{
            ledpower = 0;
        }
        if(ledpower != mSettings.LedPower) {
            mCameraControl.setLedPower(ledpower);
        }

        int low_power;
        if(LowPower) {
            low_power = 1;
        } else{
            low_power = 0;
        }
        if(low_power != mSettings.LedLowPower) {
            mCameraControl.setLedLowPower(low_power);
        }

        int led_rec;
        if(LedRec) {
            led_rec = 1;
        } else{
            led_rec = 0;
        }
        if(led_rec != mSettings.LedRecording) {
            mCameraControl.setLedRecording(led_rec);
        }

        int ledsnap;
        if(LedSnap) {
            ledsnap = 1;
        } else{
            ledsnap = 0;
        }
        if(ledsnap != mSettings.LedSnapshot) {
            mCameraControl.setLedSnapshot(ledsnap);
        }

        int ledflash;
        if(LedFlash) {
            ledflash = 1;
        } else{
            ledflash = 0;
        }
        if(ledflash != mSettings.LedFlash) {
            mCameraControl.setLedFlash(ledflash);
        }

        int ledwifi;
        if(LedWifi) {
            ledwifi = 1;
        } else{
            ledwifi = 0;
        }
        if(ledwifi != mSettings.LedWiFi) {
            mCameraControl.setLedWifi(ledwifi);
        }

        int beep;
        if(Beep) {
            beep = 1;
        } else{
            beep = 0;
        }
        if(beep != mSettings.Beep) {
            mCameraControl.setBeep(beep);
        }

        int vibration;
        if(Vibration) {
            vibration = 1;
        } else{
            vibration = 0;
        }
        if(vibration != mSettings.Vibration) {
            mCameraControl.setVibration(vibration);
        }

        int irmode;
        if(IrMode) {
            irmode = 1;
        } else{
            irmode = 0;
        }
        if(irmode != mSettings.IrMode) {
            mCameraControl.setIrMode(irmode);
        }

            if(LightOnThreshold != mSettings.IrLightOnThreshold) {
                mCameraControl.setLightOnThreshold(LightOnThreshold);
            }
            if(LightOffThreshold != mSettings.IrLightOffThreshold) {
                mCameraControl.setLightOffThreshold(LightOffThreshold);
            }
            if(IrDelay != mSettings.IrDelay) {
                mCameraControl.setIrDelay(IrDelay);
            }
            if(IrSamplingTimes != mSettings.IrSamplingTimes) {
                mCameraControl.setIrSamplingTimes(IrSamplingTimes);
            }

        // After a reset the camera is set to power mode 4 and the state becomes 180, so the
        // disconnect that follows closes the screen. Without a reset the status is read again 10
        // seconds later.
        if(need_reset) {
            Toast.makeText(this, "Camera needs to be restarted after reset camera settings.", Toast.LENGTH_SHORT).show();
            mCameraControl.setPowerMode(4);  //for reset
            m_CamConnectState = 180;
        } else {
            new Timer().schedule(new GetStatusTimerTask(), 10000);
        }
    }

    /**
     * A change in live bitrate or frame rate always needs a camera restart. A change in recording
     * size or quality needs one only while recording. Chunk time never does. A restart sets power
     * mode 4 and closes the screen; otherwise the status is read again after 10 seconds.
     */
    public void doPositiveClick_CamVideoSettingsDialog(int live_bitrate, int live_fps, int video_size, int video_quality, int chunk_time, boolean cyclic_rec) {
        CameraSettings mSettings = getCamSettings();
        boolean needsRestart = false;

        if(live_bitrate != mSettings.LiveBitrate) {
            needsRestart = true;
            mCameraControl.setLiveBitrate(live_bitrate);
        }
        if(live_fps != mSettings.LiveFps) {
            needsRestart = true;
            mCameraControl.setLiveFramerate(live_fps);
        }
        if(video_size != mSettings.RecSize) {
            if(getCameraRecordStatus()) {
                needsRestart = true;
            }
            mCameraControl.setRecordingSize(video_size);
        }
        if(video_quality != mSettings.RecQuality) {
            if(getCameraRecordStatus()) {
                needsRestart = true;
            }
            mCameraControl.setRecordingQuality(video_quality);
        }
        if(chunk_time != mSettings.RecChunkTime) {
            mCameraControl.setRecordingChunkTime(chunk_time);
        }

        if(!needsRestart) {
            new Timer().schedule(new GetStatusTimerTask(), 10000);
        } else {
            Toast.makeText(this, "Camera needs to be restarted to apply the settings.", Toast.LENGTH_SHORT).show();
            mCameraControl.setPowerMode(4);  //for reset

            finish();
        }

    }

    /**
     * Builds a simple battery-low alert whose only button dismisses it; showing it is left to the
     * caller.
     */
    public Dialog onCreateBatteryWarningDialog() {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.battery_low)
                .setMessage("Warning: Battery low")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
        // Create the AlertDialog object and return it
        return builder.create();
    }

    /**
     * Reads the camera's snapshot file in the background, stores it, and sends it to the
     * broadcaster while a broadcast is live. On the UI thread it then counts the snapshot and adds
     * its thumbnail.
     */
    private class SnapshotCreatingTask extends AsyncTaskSafe<Void, Void,Boolean> {
        protected Boolean doInBackgroundSafe(Void... arg0) {

            byte[] data = null;
            try {
                RandomAccessFile f = new RandomAccessFile(getFilesDir().getAbsolutePath() + "/tmp.jpg", "r");
                try {
                    // The whole file is read into one array sized from its length; any I/O error
                    // sets data to null.
                    data = new byte[(int)f.length()];
                    f.read(data);
                } finally {
                    f.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }

            // A read failure returns false, so no count, thumbnail or message follows.
            if(data == null) {
                return false;
            } else {
                m_SnapshotManager.addSnapshot(data);
                if(DEBUG) Log.w(TAG, "send jpeg " + m_JpegSender);
                if(m_BroadcastingState == 172 && m_JpegSender != null) {
                    m_JpegSender.sendImage(data);
                }
                return true;
            }
        }

        protected void onPostExecuteSafe(Boolean result) {
            if(result) {
                // The count is raised before the thumbnail is added; onItemClick uses it as the
                // upper bound of valid gallery positions.
                m_iSnapshotNum++;
                Bitmap snapshot = null;

                // The thumbnail is decoded from the snapshot stored at index 0 of the snapshot
                // manager.
                byte[] data = m_SnapshotManager.getSnapshot(0);
                snapshot = BitmapFactory.decodeByteArray(data, 0, data.length);
                m_ImageAdapter.addThumbnail(snapshot);
            }
        }
    }
}
