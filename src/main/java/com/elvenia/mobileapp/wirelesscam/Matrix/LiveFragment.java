/*
 * Connects to a wireless camera at an IP address taken from the launching intent, shows its live
 * stream in a 16:9 SurfaceView, and can relay that stream, audio and snapshots to a server through
 * the broadcaster inherited from BaseLiveFragmentActivity. onCreate builds the layout, opens the
 * camera control channel (DiamanteControl or NovatekControl, chosen from preferences) and prepares
 * the shared renderer. From then on, the camera control, WirelessCamera, audio decoder and
 * broadcaster post Messages to onMessage. onMessage moves two shared state numbers forward:
 * m_CamConnectState (180 to 185) and m_BroadcastingState (170 to 172). It also schedules
 * reconnects on mTimer or closes the activity. A snapshot is requested from the camera, downloaded
 * to a fixed temp JPEG, read by SnapshotCreatingTask, and added to the gallery, followed by a 10
 * second cool-down. cleanup holds mDestructionLock and tears everything down once, in a set order.
 */
package com.elvenia.mobileapp.wirelesscam.Matrix;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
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
import com.elvenia.mobileapp.application.Connectivity;
import com.elvenia.mobileapp.application.OncallBodycam;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.codec.AACDecoder;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants;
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

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TimerTask;

public class LiveFragment extends BaseLiveFragmentActivity
        implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * Returned by getLogTag so the base class logs under this name.
     */
    private static final String TAG = "LiveFragment";

    static {
        // Runs once when the class loads, before any instance inflates its layout, so vector
        // drawables referenced from resources can be used by AppCompat widgets.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    /**
     * Milliseconds passed to Vibrator.vibrate by alertFeedBack.
     */
    private static final int VIBRATION_DURATION = 2000;
    /**
     * Used as both the total time and the tick interval of the cool-down CountDownTimer, so onTick
     * does no useful work and only onFinish matters, 10 seconds after the timer starts.
     */
    private static final int SNAPSHOT_COOL_DOWN_CDT_DURATION = 10000;

    /**
     * Filled only in the DiamanteControl branch of message 129 while m_CamConnectState is 181;
     * with NovatekControl it stays null, so the RECORD check there is false.
     */
    DiamanteConstants.AppStatus mCameraAppStatus = null;

    /**
     * Set on message 138 and cleared on 139, so repeated 138 messages start the preview stream
     * only once until a 139 arrives.
     */
    private boolean mVfStarted = false;
    private Vibrator mVib;
    private Ringtone mNotiSound;
    /**
     * Set true by takeSnapshot and cleared only when the cool-down timer finishes, not when the
     * snapshot itself completes, so every new-snapshot check also refuses during the cool-down.
     */
    private boolean mSnapshotInProgress;
    /**
     * Non-null only while a cool-down is running; setSnapshotInProgress(false) checks it so a
     * second finish does not start or extend another timer.
     */
    private CountDownTimer mSnapshotCoolDownCountDownTimer = null;
    /**
     * Holds the most recently scheduled restart, so a new stream failure can cancel a pending one
     * before scheduling another, and cleanup can cancel it.
     */
    private RestartTimerTask m_RestartTimerTask;

    /**
     * Filled from the "CamIPAddress" intent extra in onCreate and used for both the control
     * channel and the WirelessCamera live connection.
     */
    private String m_sIPAddress = "";
    /**
     * Held between doPositiveClick_TetherSettingsDialog and message 119, which writes them to
     * preferences only after the camera reports success.
     */
    private String m_sNewSSID = null;
    private String m_sNewPassword = null;
    /**
     * Null until onCreateOptionsMenu runs; a battery message (920) arriving earlier throws inside
     * the try block there and is silently dropped.
     */
    private MenuItem m_BatteryStatus = null;

    @Override
    protected String getLogTag() {
        return TAG;
    }

    @Override
    protected View.OnClickListener getOnClickListener() {
        return this;
    }

    @Override
    protected void onMessage(Message msg) {
        // Dispatches the numeric what codes posted to m_Handler by the camera control,
        // WirelessCamera, AAC decoder and broadcaster; codes not listed are ignored.
        switch (msg.what) {
            /***** matrix camera messages *****/
            case -4:
            case -2:
            case 500:
                // The reaction to a connection error depends on the phase. In 180/181 (connecting)
                // the activity closes with feedback. In 183/184 the preview stops and a restart is
                // scheduled, up to 8 consecutive times: with m_iReconnectTrial at 0..7 it retries,
                // and at 8 the activity closes. Other states ignore the error.
                switch (m_CamConnectState) {
                    case 180:
                    case 181:
                        finish();
                        alertFeedBack();
                        break;
                    case 183:
                    case 184: {
                        stopCameraPreviewStream();

                        if (m_iReconnectTrial < 8) {
                            // Cancelling first keeps at most one restart pending, so a burst of
                            // errors cannot queue several restarts.
                            if (m_RestartTimerTask != null) {
                                m_RestartTimerTask.cancel();
                            }
                            m_RestartTimerTask = new RestartTimerTask();
                            // After 1.5 s the task calls restartLiveStream on mTimer's thread,
                            // which only reconnects if m_CamConnectState is 185 by then.
                            mTimer.schedule(m_RestartTimerTask, 1500);

                            m_iReconnectTrial++;
                        } else {
                            finish();
                            alertFeedBack();
                        }
                        break;
                    }
                    default: {
                    }
                }
                break;

            case 100:
                // Resetting here makes the 8-attempt limit count only failures without an
                // intervening 100 message.
                m_iReconnectTrial = 0;
                break;
            case 101:
                // The audio sender is attached only if the broadcast is already up (172); the AAC
                // decoder is then bound either to the renderer, configured for 8000 Hz mono 16-bit
                // PCM, or to the handler alone when audio rendering is off.
                if (m_BroadcastingState == 172) {
                    m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
                }

                // Cleared here and set true again by message 129 during the initial connection.
                m_bFirstConn = false;
                AACDecoder audioThread = AACDecoder.getInstance();
                if (m_AudioRenderer != null) {
                    m_AudioRenderer.setParamAudioFormat(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    audioThread.setup(m_Handler, m_AudioRenderer);
                } else {
                    audioThread.setup(m_Handler);
                }
                break;

            case 186:
            case 904:
            case 905:
                // Codes 186, 904 and 905 all mean the same to this screen: tell the user and close
                // with vibration and sound.
                showToast(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG);
                finish();
                alertFeedBack();
                break;

            case 118:
                // Code 118 only closes the progress dialog opened by
                // doPositiveClick_TetherSettingsDialog; nothing is saved.
                dismissProgressDialogIfShowing();
                break;
            case 119:
                // Code 119 saves the SSID and password captured in
                // doPositiveClick_TetherSettingsDialog before closing.
                saveTetherDetails();
                dismissProgressDialogIfShowing();
                finish();
                alertFeedBack();
                break;
            case 120: {
                // The "wificamsetting" value picks which failure toast to show; an id not listed
                // here shows nothing.
                int iSetting = msg.getData().getInt("wificamsetting");
                switch (iSetting) {
                    case 9002:
                        showToast(getBaseContext(), "Failed to set live bitrate", Toast.LENGTH_LONG);
                        break;
                    case 9001:
                        showToast(getBaseContext(), "Failed to set live frame rate", Toast.LENGTH_LONG);
                        break;
                    case 2002:
                        showToast(getBaseContext(), "Failed to set recording resolution", Toast.LENGTH_LONG);
                        break;
                    case 9006:
                        showToast(getBaseContext(), "Failed to set recording quality", Toast.LENGTH_LONG);
                        break;
                    case 2003:
                        showToast(getBaseContext(), "Failed to set cyclic recording", Toast.LENGTH_LONG);
                        break;
                }
                break;
            }
            case 5000:
                // Code 5000 closes the activity with the same feedback as the other fatal codes.
                finish();
                alertFeedBack();
                break;

            case 113:
            case 143: {
                // Codes 113 and 143 carry the snapshot's path on the camera; a missing or empty
                // path ends the snapshot attempt and starts the cool-down.
                String path = msg.getData().getString("PATH");
                if (!(path == null || path.isEmpty())) {
                    // This local temp path must match the literal in SnapshotCreatingTask, which
                    // reads and deletes the file after message 135.
                    mCameraControl.downloadFile(path, "/sdcard/mviewRecording//tmp.jpg");
                } else {
                    showToast(getBaseContext(), "Failed to take snapshot - Retry", Toast.LENGTH_LONG);
                    setSnapshotInProgress(false);
                }
                break;
            }

            case 114: {
                // Recording-status codes: 114, 136, 140 and 910 set the camera as recording, and
                // 116, 141, 137 and 911 clear it; the failure codes 115 and 117 restore the
                // previous state.
                setCameraRecordStatus(true);
                break;
            }
            case 115: {
                showToast(this, "Start recording failed.", Toast.LENGTH_SHORT);
                setCameraRecordStatus(false);
                break;
            }

            case 116:
            case 141: {
                setCameraRecordStatus(false);
                // After recording stops, the remaining recording time is requested; the answer
                // comes back as message 133.
                mCameraControl.getMovieMaxRecordingTime();
                break;
            }
            case 117: {
                showToast(this, "Stop recording failed.", Toast.LENGTH_SHORT);
                setCameraRecordStatus(true);
                break;
            }
            case 112: {
                showToast(getBaseContext(), "Failed to get snapshot", Toast.LENGTH_LONG);
                setSnapshotInProgress(false);
                break;
            }
            case 130: {
                // A non-zero DOWNLOAD_RETRY_CNT ends the snapshot with a failure toast; zero
                // retries the download once more with the path in the message.
                int retry_num = msg.getData().getInt("DOWNLOAD_RETRY_CNT");
                if (retry_num != 0) {
                    showToast(getBaseContext(), "Failed to download snapshot", Toast.LENGTH_LONG);
                    setSnapshotInProgress(false);
                } else {
                    String imgPath = msg.getData().getString("PATH");
                    if (!(imgPath == null || imgPath.isEmpty())) {
                        mCameraControl.downloadFile(imgPath, "/sdcard/mviewRecording//tmp.jpg");
                    } else {
                        showToast(getBaseContext(), "Failed to download snapshot - Retry", Toast.LENGTH_LONG);
                        setSnapshotInProgress(false);
                    }
                }
                break;

            }
            case 135: {
                // Code 135 means the JPEG is on local storage; the task reads it on the thread
                // pool so file I/O stays off the main thread.
                new SnapshotCreatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            }
            case 920:
                try {
                    // Levels map to four icons by strict comparisons: 80 gives full, 60 medium, 30
                    // low, and 25 or less empty. A null or non-numeric string throws
                    // NumberFormatException, which is swallowed.
                    String sBatLevel = msg.getData().getString("BatteryLevel");
                    int iBattLevel = Integer.parseInt(sBatLevel);
                    if (iBattLevel > 75) {
                        m_BatteryStatus.setIcon(R.drawable.battery_full);
                    } else if (iBattLevel > 50) {
                        m_BatteryStatus.setIcon(R.drawable.battery_medium);
                    } else if (iBattLevel > 25) {
                        m_BatteryStatus.setIcon(R.drawable.battery_low);
                    } else {
                        m_BatteryStatus.setIcon(R.drawable.battery_empty);
                    }
                } catch (Exception e) {
                    // just ignore an invalid battery level
                }
                break;
            case 133: {
                // The value is divided by 60 with integer division before display, so 3599 shows
                // as 59 minutes; a missing key shows 0.
                int iRemain = msg.getData().getInt("MaxRecTime", 0);
                showToast(getBaseContext(), "Camera can record further " + iRemain / 60 + " minutes.", Toast.LENGTH_LONG);
                break;
            }

            case 110: {
                String sVersion = msg.getData().getString("version");
                // The reported firmware version is stored under wificam_version_pref; commit
                // writes synchronously on this thread.
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                editor.putString("wificam_version_pref", sVersion);
                editor.commit();
                break;
            }

            case 129: {
                // Only the first status reply during connection (state 181) moves the flow
                // forward: Novatek is asked for its recording time, Diamante's app_status is
                // parsed, and the state becomes 182. Later status replies do not update
                // mCameraAppStatus, so the RECORD check below keeps using the first parsed value.
                if (m_CamConnectState == 181) {
                    // Matrix camera: need to continue processing initial commands
                    if (mCameraControl instanceof NovatekControl) {
                        mCameraControl.getMovieRecordingTime();
                    } else if (mCameraControl instanceof DiamanteControl) {
                        String appStatusStr = msg.getData().getString("app_status");
                        mCameraAppStatus = DiamanteConstants.AppStatus.map.fromValue(appStatusStr);
                    }
                    m_CamConnectState = 182;
                    m_bFirstConn = true;
                }
                if (mCameraAppStatus == DiamanteConstants.AppStatus.RECORD) {
                    setCameraRecordStatus(true);
                }
                break;
            }
            case 136:
                setCameraRecordStatus(true);
                break;
            case 137:
                setCameraRecordStatus(false);
                break;
            case 138:
                // Starts the live stream only on the first 138 since the last 139.
                if (!mVfStarted) {
                    mVfStarted = true;
                    startCameraPreviewStream();
                }
                break;
            case 139:
                mVfStarted = false;
                break;
            case 907:
                // With storage full, an active broadcast (172) is stopped before camera recording
                // is stopped.
                showToast(getBaseContext(), "Camera storage full. ", Toast.LENGTH_LONG);
                if (m_BroadcastingState == 172) {
                    stopBroadcastToServer(false);
                }
                mCameraControl.stopRecord();
                break;
            case 910:
                setCameraRecordStatus(true);
                break;
            case 911:
                setCameraRecordStatus(false);
                mCameraControl.getMovieMaxRecordingTime();
                break;
            /***** matrix camera messages *****/

            case 140:
                setCameraRecordStatus(true);
                break;

            case 30: {
                // Sub-states of the broadcaster: 4 attaches the video sender and starts battery
                // polling, 6 attaches the audio sender, 8 keeps the JPEG sender used by
                // SnapshotCreatingTask, and 13 marks the broadcast as up.
                int iBroadcastState = msg.getData().getInt("BroadcastState");
                switch (iBroadcastState) {
                    case 4:
                        if (m_WirelessCamera != null) {
                            m_WirelessCamera.setupVideoSender(m_Broadcaster.getVideoStream());
                        }
                        startBatteryLevelQuery();
                        break;
                    case 6:
                        if (m_WirelessCamera != null) {
                            m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
                        }
                        break;
                    case 8:
                        m_JpegSender = m_Broadcaster.getJpegStream();
                        break;
                    case 13: {
                        if (m_WirelessCamera != null) {
                            // UI changes and the move to state 172 happen only if a camera stream
                            // exists, but the progress dialog, the reconnect timer and the
                            // reconnect flag are reset in every case.
                            m_BroadcastButton.setColorFilter(ContextCompat.getColor(getBaseContext(),
                                    R.color.web_green_mots));
                            activateRecordingButton(true);
                            m_BroadcastingState = 172;
                            // Viewers or a server recording that arrived before the broadcast came
                            // up are honoured here, so the broadcaster starts in the has-viewer
                            // mode.
                            if (m_iViewerNum != 0 || m_bServerRec) {
                                m_Broadcaster.setHasViewer(true);
                            }
                            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            // Records that a broadcast has started once and clears the fast-start
                            // flag for this session.
                            editor.putBoolean("wificam_fast_started_pref", true);
                            editor.commit();
                            m_bFastStart = false;
                            // GPS updates and automatic server recording start only when their
                            // flags are set.
                            if (m_bUseGPS) {
                                m_Broadcaster.startGPSUpdates(getApplicationContext());
                                adjustGpsIndicator();
                            }
                            if (m_bAutoServerRec) {
                                m_Broadcaster.SendRecordRequest();
                            }
                        }
                        dismissProgressDialogIfShowing();
                        if (mReconnectTimer != null) {
                            mReconnectTimer.cancel();
                            mReconnectTimer = null;
                        }
                        mIsReconnecting = false;
                        break;
                    }
                    case 22:
                        // Code 22 resets the viewer count; code 24 returns the broadcasting state
                        // to 170.
                        m_iViewerNum = 0;
                        break;
                    case 24:
                        m_BroadcastingState = 170;
                        break;
                }
                break;
            }

            case 35:
                // Viewers are counted only while the state is above 170 (171 or 172), and
                // has-viewer is set only at 172. A leave (36) decrements the count but never
                // clears has-viewer here.
                if (m_BroadcastingState > 170) {
                    ++m_iViewerNum;
                }
                if (m_BroadcastingState == 172) {
                    m_Broadcaster.setHasViewer(true);
                }
                break;
            case 36:
                if (m_BroadcastingState > 170) {
                    --m_iViewerNum;
                }
                break;

            case 37:
                // Server recording started: the flag and has-viewer are set, the button shows a
                // stop icon, and a snapshot is taken unless one is running or cooling down.
                m_bServerRec = true;
                m_Broadcaster.setHasViewer(true);
                m_ServerRecButton.setBackgroundResource(R.drawable.rec_stop_small);
                if (!mSnapshotInProgress) {
                    takeSnapshot();
                }
                break;

            case 39:
                // Has-viewer is cleared only while broadcasting (172) with no counted viewers,
                // since live viewers still need the stream.
                m_bServerRec = false;
                if (m_BroadcastingState == 172) {
                    if (m_iViewerNum == 0) {
                        m_Broadcaster.setHasViewer(false);
                    }
                }
                break;

            case 41:
                adjustGpsIndicator();
                break;

            case 102:
                // Code 102 closes the activity with feedback.
                finish();
                alertFeedBack();
                break;

            case 34:
                // A server snapshot request is refused with a toast while a snapshot is in
                // progress or cooling down.
                if (!mSnapshotInProgress) {
                    takeSnapshot();
                    showToast(getBaseContext(), "Snapshot request from server.", Toast.LENGTH_SHORT);
                } else {
                    showToast(getBaseContext(), "Snapshot in progress.", Toast.LENGTH_SHORT);
                }
                break;
        }

    }

    /**
     * Vibrates for VIBRATION_DURATION and plays the default notification ringtone; both are
     * obtained in onCreate.
     */
    private void alertFeedBack() {
        mVib.vibrate(VIBRATION_DURATION);
        mNotiSound.play();
    }

    /**
     * Shows the "CamName" intent extra in the toolbar title view, or a fixed default name; nothing
     * changes if either the view or the intent is missing.
     */
    private void setActionBarTitle(ActionBar actionbar) {

        TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        Intent intent = this.getIntent();
        if (mTitle != null && intent != null) {
            String camName = intent.getStringExtra("CamName");
            if (camName != null) {
                mTitle.setText(camName);
            } else {
                mTitle.setText("BWV Camera");
            }
        }
    }

    private void initLayout() {
        // Must run before the toolbar lookup in onCreate, because setContentView inflates the
        // views that the later findViewById calls return.
        setContentView(R.layout.wifilive_fragment);

        m_WifiCamRecButton = (ImageButton) findViewById(R.id.WifiCamRecordingButton);
        m_SnapshotButton = (ImageButton) findViewById(R.id.CamSnapshotButton);

        m_BroadcastButton = (ImageButton) findViewById(R.id.CamBroadcastButton);
        m_ServerRecButton = (Button) findViewById(R.id.CamRecordingButton);

        m_BroadcastButton.setOnClickListener(this);
        m_SnapshotButton.setOnClickListener(this);
        m_WifiCamRecButton.setOnClickListener(this);

        // by default keep rec button disabled
        activateRecordingButton(false);

        m_RenderView = (SurfaceView) findViewById(R.id.CamView);

        View activityRootView = findViewById(android.R.id.content).getRootView();

        ViewTreeObserver viewTreeObserver = activityRootView.getViewTreeObserver();
        // Waits for the first layout pass with a non-zero width, then sizes the render view to
        // 16:9 (width 1080 gives 1080*9/16 = 607) and removes itself, so the sizing happens once.
        // If the stream is already in state 184, the video renderer is reconfigured to the new
        // size.
        viewTreeObserver.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_ViewWidth = findViewById(android.R.id.content).getRootView().getWidth();
                if (m_ViewWidth > 0) {
                    m_ViewHeight = m_ViewWidth * 9 / 16;
                    m_RenderView.getLayoutParams().height = m_ViewHeight;
                    m_RenderView.getLayoutParams().width = m_ViewWidth;
                    findViewById(android.R.id.content).getRootView().getViewTreeObserver().
                            removeGlobalOnLayoutListener(this);

                    if (m_CamConnectState == 184 && m_VideoRenderer != null) {
                        m_VideoRenderer.setParamVideoFormat(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                    }
                }
            }
        });

        // The gallery shows snapshot thumbnails added by SnapshotCreatingTask; tapping one is
        // handled in onItemClick.
        m_ImageAdapter = new ImageAdapter(this);
        m_Gallery = (HorizontalListView) findViewById(R.id.WifiSnapshotGallery);
        m_Gallery.setAdapter(m_ImageAdapter);
        m_Gallery.setOnItemClickListener(this);
    }

    @Override
    protected void cleanup() {
        synchronized (mDestructionLock) {
            if (mState != STATE.DESTROYED) {
                mState = STATE.DESTROYED;
                if (m_RestartTimerTask != null) {
                    m_RestartTimerTask.cancel();
                }

                dismissProgressDialogIfShowing();

                if (mReconnectTimer != null) {
                    mReconnectTimer.cancel();
                    mReconnectTimer = null;
                }

                if (mSnapshotCoolDownCountDownTimer != null) {
                    mSnapshotCoolDownCountDownTimer.cancel();
                    mSnapshotCoolDownCountDownTimer = null;
                }

                // Any state above 171 counts as a broadcast that needs stopping.
                if (m_BroadcastingState > 171) {
                    stopBroadcastToServer(false);
                }

                // disconnect from camera, if connected
                stopPreview();
                disconnectFromCamera();

                if (m_SnapshotManager != null) {
                    m_SnapshotManager.clearSnapshots();
                }

                super.cleanup();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // A recreated instance does no setup and finishes at once; a fresh one builds the UI,
        // connects, applies visibility rules, loads feedback resources and starts the renderer.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // states are not restored, so just exit
            finish();
        } else {
            // set up layout
            initLayout();
            Window window = getWindow();

            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
            setSupportActionBar(toolbar);

            ActionBar actionbar = getSupportActionBar();
            // Shows the home/up arrow, which onOptionsItemSelected handles as a full cleanup and
            // exit.
            actionbar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_HOME_AS_UP);

            // change the status bar color
            if (Build.VERSION.SDK_INT >= 21) {
                window.setStatusBarColor(ContextCompat.getColor(this, R.color.primary_dark));
            }

            setActionBarTitle(actionbar);

            Intent intent = getIntent();
            if (intent != null) {
                m_sIPAddress = intent.getStringExtra("CamIPAddress");
                startConnectToCamera();
            }

            boolean bSkipTether = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wificam_skip_tether_pref", false);
            boolean bWifiDirectEnabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wificam_wifi_direct_pref", false);

            // Broadcasting needs mobile data unless tethering is skipped or Wi-Fi Direct is
            // enabled; otherwise both server buttons are hidden.
            if (!bSkipTether && !bWifiDirectEnabled && !ApplicationObserver.getInstance().checkMobileConnection(getApplicationContext())) {
                showToast(this, "Internet connection over mobile is off. " +
                        "You won't be able to broadcast.", Toast.LENGTH_LONG);
                if (m_BroadcastButton != null)
                    m_BroadcastButton.setVisibility(View.INVISIBLE);
                if (m_ServerRecButton != null) {
                    m_ServerRecButton.setVisibility(View.INVISIBLE);
                }
            }

            int usage_rights = PreferenceManager.getDefaultSharedPreferences(this).getInt("account_rights_pref", 0);
            // If bit 0x10 of account_rights_pref is clear (including the default 0), the broadcast
            // and server-record buttons are hidden.
            if ((usage_rights & 0x10) == 0) {
                if (m_BroadcastButton != null) m_BroadcastButton.setVisibility(View.INVISIBLE);
                if (m_ServerRecButton != null) m_ServerRecButton.setVisibility(View.INVISIBLE);

                showToast(this, "Your account cannot broadcast.", Toast.LENGTH_SHORT);
            }

            mSnapshotInProgress = false;

            mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

            Uri alert = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // Loaded once here and played by alertFeedBack whenever the activity closes on an
            // error.
            mNotiSound = RingtoneManager.getRingtone(getApplicationContext(), alert);

            prepareForPreview();
        }
    }

    @Override
    public void onStart() {
        // Read on every start, before the base onStart, so a changed preference applies after
        // returning to the screen; onClick consults it.
        m_bAutoCameraRec = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wificam_auto_local_rec_broadcast_matrix_pref", false);
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mState != STATE.DESTROYED) {
            // Skipped after destruction because stopPreview sets m_Renderer to null.
            m_Renderer.block(); // block rendering thread
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mState != STATE.DESTROYED) {
            // Mirrors onPause: rendering resumes only while the instance is not destroyed.
            m_Renderer.unBlock(); // allow rendering thread while we use the surface!
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Skips cleanup if the back press or home item already ran it.
        if (mState != STATE.DESTROYED) {
            cleanup();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // cleanup runs here, so the later onDestroy call finds DESTROYED and skips it.
        super.onBackPressed();
        cleanup();
        finish();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private void prepareForPreview() {
        // Takes the shared renderer, initialises it with audio enabled, video on and the
        // master-stream-audio preference, and turns on A/V sync. The cached video and audio
        // renderers are used by the layout listener and by the AAC decoder setup in message 101.
        m_Renderer = mViewRenderer.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        boolean bMasterStreamAudio = prefs.getBoolean("wificam_master_stream_audio_pref", false);

        m_Renderer.initialize(m_bAudioEnabled, true, bMasterStreamAudio);
        m_Renderer.setParamAudioVideoSyncEnabled(true);

        m_VideoRenderer = m_Renderer.getVideoRenderer();
        m_AudioRenderer = m_Renderer.getAudioRenderer();
        m_Renderer.play();
    }

    private void stopPreview() {
        // The camera stream stops before the renderer is paused, flushed and released. All
        // references are then dropped, so restartLiveStream finds no camera and does nothing after
        // teardown.
        if (m_WirelessCamera != null) {
            m_WirelessCamera.stopPreview();
        }
        if (m_Renderer != null) {
            m_Renderer.pause();
            m_Renderer.flush();
            m_Renderer.release();
            m_Renderer = null;
            m_AudioRenderer = null;// reset pointers
            m_VideoRenderer = null;
        }
        m_WirelessCamera = null;
    }

    /**
     * Runs on mTimer's thread; scheduled after stream errors and after auto-recording starts from
     * the broadcast button.
     */
    private class RestartTimerTask extends TimerTask {   // inner class
        @Override
        public void run() {
            restartLiveStream();
        }
    }

    /**
     * Scheduled 5 s after a power-mode change without reset, to refresh the camera status.
     */
    private class GetStatusTimerTask extends TimerTask {   // inner class
        @Override
        public void run() {
            mCameraControl.getStatus();
        }
    }

    public void startConnectToCamera() {
        // Skips the whole connect if a progress dialog is already showing, so a repeated call
        // while connecting does not create a second control object. The handler is set before any
        // command is sent so that replies reach onMessage; the 60000 ms receive timeout is set
        // last.
        if (m_ProgressDialog == null || !m_ProgressDialog.isShowing()) {
            m_CamConnectState = 181;
            showProgressDialog(this, "", "", true, null);

            Context context = getBaseContext();
            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
            if (OncallBodycam.isMatrixCamera(sharedPref)) {
                mCameraControl = new DiamanteControl(m_sIPAddress);
            } else {
                mCameraControl = new NovatekControl(m_sIPAddress);
            }
            mCameraControl.setHandler(m_Handler, getApplicationContext(), false);
            mCameraControl.getFirmwareVersion();
            mCameraControl.startViewFinder(true);
            mCameraControl.setStdDefVideoState(0);

            mCameraControl.getStatus();
            mCameraControl.setCommandRxTimeout(60000);
        }
    }

    public void startCameraPreviewStream() {
        // Sets state 183, pushes a bitrate suited to current connectivity, replaces any existing
        // WirelessCamera after stopping it, and connects to the "/live" stream with replies going
        // to m_Handler.
        m_CamConnectState = 183;

        mCameraControl.setLiveBitrate(Connectivity.GetApplicableBitRate(
                getBaseContext()).ApplicableBitRate);

        if (m_WirelessCamera != null) {
            m_WirelessCamera.stopPreview();
            m_WirelessCamera = null;
        }
        m_WirelessCamera = new WirelessCamera(m_sIPAddress, "/live",
                PreferenceManager.getDefaultSharedPreferences(this));

        m_WirelessCamera.setHandler(m_Handler);
        m_WirelessCamera.startLiveConnect();
    }

    public void restartLiveStream() {
        // Runs under the same lock as cleanup, so it cannot overlap teardown. It acts only in
        // state 185, and only if a WirelessCamera is still held, which stopPreview clears.
        synchronized (mDestructionLock) {
        if (m_CamConnectState == 185) {
            m_CamConnectState = 183;
            if (m_WirelessCamera != null) {
                mCameraControl.setLiveBitrate(Connectivity.GetApplicableBitRate(getBaseContext()).ApplicableBitRate);
                m_WirelessCamera.startLiveConnect();
            }
        }
        }
    }

    @Override
    public void takeSnapshot() {
        setSnapshotInProgress(true);
        super.takeSnapshot();
    }

    private void setSnapshotInProgress(boolean status) {
        // true takes effect at once; false means the snapshot has finished and starts a 10 s
        // cool-down instead. For example, a snapshot finishing at t=0 keeps every check refusing
        // until about t=10 s, and further finishes during that window do not extend it.
        if (status) {
            mSnapshotInProgress = status;
        } else {
            // status false means snapshot has been fully taken.
            // don't allow another snapshot to be taken until the cool-down has passed
            if (mSnapshotCoolDownCountDownTimer == null) {
                mSnapshotCoolDownCountDownTimer = new CountDownTimer(
                        SNAPSHOT_COOL_DOWN_CDT_DURATION, SNAPSHOT_COOL_DOWN_CDT_DURATION) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        mSnapshotInProgress = false;
                        mSnapshotCoolDownCountDownTimer = null;
                    }
                };
                mSnapshotCoolDownCountDownTimer.start();
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Toggle on or off.
        switch (v.getId()) {
            case R.id.CamBroadcastButton:
                // Every press flips mState between STRAEMING and IDLE, whichever way the broadcast
                // goes.
                mState = (mState == STATE.STRAEMING ? STATE.IDLE : STATE.STRAEMING);
                // Outside state 172, a press starts a broadcast. With auto camera recording on and
                // the camera idle, it instead starts recording, stops the preview and schedules a
                // stream restart in 1 s. State 171 marks that a start was requested. In state 172,
                // a press stops the broadcast.
                if (m_BroadcastingState != 172) {
                    if (m_bAutoCameraRec) {
                        // if auto rec is enabled, camera starts recording and the
                        // live stream is restarted instead of broadcasting right away
                        if (!getCameraRecordStatus()) {
                            mCameraControl.startRecord();
                            mIsAutoRecording = true;
                            stopCameraPreviewStream();
                            mTimer.schedule(new RestartTimerTask(), 1000);
                        } else {
                            startBroadcastToServer(true);
                        }
                    } else {
                        startBroadcastToServer(true);
                    }
                    m_BroadcastingState = 171;
                } else {
                    stopBroadcastToServer(false);
                }
                break;

            case R.id.CamRecordingButton:
                // Only works while broadcasting (172). Stopping clears the flag and icon at once,
                // and drops has-viewer if nobody watches. Starting only sends the request, and the
                // flag and icon change when message 37 confirms it.
                if (m_BroadcastingState == 172) {
                    if (m_bServerRec) {
                        m_Broadcaster.SendStopRecordRequest("Firecam", " ", " ");
                        m_bServerRec = false;
                        if (m_BroadcastingState == 172) {
                            if (m_iViewerNum == 0) {
                                m_Broadcaster.setHasViewer(false);
                            }
                        }
                        m_ServerRecButton.setBackgroundResource(R.drawable.control_rec_small);
                    } else {
                        m_Broadcaster.SendRecordRequest();
                    }
                }
                break;
            case R.id.CamSnapshotButton:
                // Snapshots are allowed only in connection state 184 and when none is running or
                // cooling down.
                if (m_CamConnectState == 184) {
                    if (!mSnapshotInProgress) {
                        takeSnapshot(); // will be drawn later, when it has been added to the snapshot manager...
                    } else {
                        showToast(getBaseContext(), "Snapshot in progress.", Toast.LENGTH_SHORT);
                    }
                }
                break;
            case R.id.WifiCamRecordingButton:
                // Toggles camera recording by the current status; the status itself changes only
                // when the camera's reply message arrives.
                if (getCameraRecordStatus()) {
                    mCameraControl.stopRecord();
                } else {
                    mCameraControl.startRecord();
                }
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView parent, View v, int pos, long id) {
        // snapshot selected - show it
        if (pos < m_iSnapshotNum) {
            Intent viewing_intent = new Intent(this, SnapshotSingleView.class);
            viewing_intent.putExtra("SnapshotId", pos);
            viewing_intent.putExtra("SnapshotSharable", false); // don't show share options
            startActivity(viewing_intent);
        } else {
            showToast(this, "Error: Snapshot nr. " + id + " does not exist", Toast.LENGTH_SHORT);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Keeps the battery item so message 920 can change its icon. The AP, camera and system
        // settings items are hidden, although onOptionsItemSelected still handles them.
        getMenuInflater().inflate(R.menu.wificam_menu, menu);
        // get battery status handle
        m_BatteryStatus = menu.findItem(R.id.BatteryStatus);
        menu.findItem(R.id.WifiCamAPSettings).setVisible(false);
        menu.findItem(R.id.WifiCamSettings).setVisible(false);
        menu.findItem(R.id.WifiCamSysSettings).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home does a full cleanup before finishing. Each settings entry requires bit 0x800 in
        // m_AccountRights; "> 0" works because that bit is positive in an int.
        switch (item.getItemId()) {
            case android.R.id.home:
                cleanup();
                finish();
                break;
            case R.id.CamBroadcastSettings:
                if ((m_AccountRights & 0x800) > 0) {
                    setBroadCastSettings();
                } else {
                    showToast(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.WifiCamAPSettings:
                if ((m_AccountRights & 0x800) > 0) {
                    setAPSettings();
                } else {
                    showToast(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.WifiCamAbout:
                createVersionDialog();
                break;
            case R.id.WifiCamSettings:
                if ((m_AccountRights & 0x800) > 0) {
                    setWifiCamSettings();
                } else {
                    showToast(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT);
                }
                break;
            case R.id.WifiCamSysSettings:
                if ((m_AccountRights & 0x800) > 0) {
                    setWifiCamPowerSettings();
                } else {
                    showToast(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT);
                }
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setWifiCamSettings() {
        // Any dialog with the same tag is removed in the same transaction that shows the new one,
        // so at most one instance exists. setCancelable(false) means back or outside taps do not
        // dismiss it.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CamDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        CamVideoSettingsDialog newCamVideoSettingsFragment = CamVideoSettingsDialog.
                newInstanceWithDetails(4);
        newCamVideoSettingsFragment.setCancelable(false);
        newCamVideoSettingsFragment.show(ft, "CamDialogFragment");
    }

    public void setWifiCamPowerSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CamSysDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        CamSysSettingsDialog dialog = CamSysSettingsDialog.
                newInstanceWithDetails(4);
        dialog.setCancelable(false);
        dialog.show(ft, "CamSysDialogFragment");
    }

    public void setBroadCastSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("CamBroadCastSettingsFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        CamBroadCastSettingsDialog dialog = CamBroadCastSettingsDialog.
                newInstanceWithDetails(4);
        dialog.setCancelable(false);
        dialog.show(ft, "CamBroadCastSettingsFragment");
    }

    public void setAPSettings() {
        // Pre-fills the dialog with the stored tether SSID and password, or empty strings if none
        // are stored.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        String sSSID = sharedPref.getString("wificam_tether_ssid_pref", "");
        String sPassword = sharedPref.getString("wificam_tether_password_pref", "");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("APDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        APSettingsDialog newAPSettingsFragment = APSettingsDialog.
                newInstanceWithDetails(sSSID, sPassword, 4);
        newAPSettingsFragment.setCancelable(false);
        newAPSettingsFragment.show(ft, "APDialogFragment");
    }

    public void doPositiveClick_TetherSettingsDialog(String sSSID, String sPassword) {
        // Sends the new access-point settings and keeps them in fields. They reach preferences
        // only through saveTetherDetails on message 119, while 118 just closes the dialog.
        showProgressDialog(this, "", "", true, null);

        m_sNewSSID = sSSID;
        m_sNewPassword = sPassword;
        mCameraControl.setAPSettings(sSSID, sPassword);
    }

    private void saveTetherDetails() {
        // Marks the tether settings as changed and stores the SSID and password from the last
        // dialog confirmation.
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("wificam_tether_changed_pref", true);
        editor.putString("wificam_tether_ssid_pref", m_sNewSSID);
        editor.putString("wificam_tether_password_pref", m_sNewPassword);
        editor.commit();
    }

    public CameraSettings getCamSettings() {
        // Returns the settings cached by the control object; the video dialog handler compares
        // against them to send only changed values.
        return mCameraControl.getCamSettings();
    }

    public void doPositiveClick_CamSysSettingsDialog(int powerMode, boolean reset) {
        // The given power mode is set before any reset is applied.
        mCameraControl.setPowerMode(powerMode);
        // This flag ends up equal to reset. With a reset, the camera is powered with mode 4, the
        // state becomes 180 and the activity closes. Without one, a status query follows 5 s later
        // on mTimer.
        boolean settingChangeNeedsRestart = false;
        CameraSettings camSettings = getCamSettings();

        if (reset) {
            mCameraControl.setSystemReset();
            settingChangeNeedsRestart = true;
        }
        if (settingChangeNeedsRestart) {
            showToast(this, "Camera needs to be restarted after reset camera settings.", Toast.LENGTH_SHORT);
            mCameraControl.setPowerMode(4);
            m_CamConnectState = 180;
            finish();
            alertFeedBack();
        } else {
            mTimer.schedule(new GetStatusTimerTask(), 5000);
        }
    }

    public void doPositiveClick_CamBroadCastSettingsDialog(int live_bitrate) {
        // The bitrate is sent and the toast is shown right away, without waiting for the camera to
        // confirm.
        mCameraControl.setLiveBitrate(live_bitrate);
        showToast(this, "The settings have been applied.", Toast.LENGTH_SHORT);
    }

    public void doPositiveClick_CamVideoSettingsDialog(int live_bitrate, int live_framerate, int rec_size, int rec_quality,
                                                       int rec_cycletime, boolean cyclic_rec) {
        // Only values that differ from the cached CameraSettings are sent. A live bitrate or frame
        // rate change always forces a camera restart, while recording size or quality force one
        // only while recording, and chunk time never does. For example, changing only quality
        // while idle sends it and then refreshes status; changing the frame rate restarts the
        // camera and closes the activity.
        CameraSettings camSettings = getCamSettings();
        boolean setting_change_needs_restart = false;

        if (live_bitrate != camSettings.LiveBitrate) {
            setting_change_needs_restart = true;
            mCameraControl.setLiveBitrate(live_bitrate);
        }
        if (live_framerate != camSettings.LiveFps) {
            setting_change_needs_restart = true;
            mCameraControl.setLiveFramerate(live_framerate);
        }
        if (rec_size != camSettings.RecSize) {
            if (getCameraRecordStatus()) {
                setting_change_needs_restart = true;
            }
            mCameraControl.setRecordingSize(rec_size);
        }
        if (rec_quality != camSettings.RecQuality) {
            if (getCameraRecordStatus()) {
                setting_change_needs_restart = true;
            }
            mCameraControl.setRecordingQuality(rec_quality);
        }
        if (rec_cycletime != camSettings.RecChunkTime) {
            mCameraControl.setRecordingChunkTime(rec_cycletime);
        }
        if (!setting_change_needs_restart) {
            mCameraControl.getStatus();
        } else {
            showToast(this, "Camera needs to be restarted to apply the settings.", Toast.LENGTH_SHORT);
            mCameraControl.setPowerMode(4);
            finish();
            alertFeedBack();
        }
    }

    /**
     * The background half reads the downloaded temp JPEG into memory, always deletes the file,
     * stores the bytes in the snapshot manager and, while broadcasting (172), sends them through
     * the JPEG sender. The UI half adds a thumbnail built from snapshot 0 on success, and starts
     * the cool-down in every case.
     */
    private class SnapshotCreatingTask extends AsyncTaskSafe<Void, Void, Boolean> {
        @Override
        protected void onPostExecuteSafe(Boolean success) {
            if (success) {
                m_iSnapshotNum++;
                byte[] bytes = m_SnapshotManager.getSnapshot(0);
                Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                m_ImageAdapter.addThumbnail(bmp);
            }
            setSnapshotInProgress(false);
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... arg0) {
            byte[] data = null;
            RandomAccessFile f = null;
            try {
                f = new RandomAccessFile("/sdcard/mviewRecording//tmp.jpg", "r");
                // The buffer is sized from the file length, so the whole JPEG is held in memory at
                // once.
                data = new byte[(int) f.length()];
                f.read(data);
            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            } finally { // need to delete data...
                try {
                    if (f != null) f.close();
                    (new File("/sdcard/mviewRecording//tmp.jpg")).delete();
                } catch (Exception e) { /* ignore */ }
            }
            // Returning false skips the counter and thumbnail update, but onPostExecuteSafe still
            // ends the snapshot.
            if (data == null) {
                return false;
            }
            m_SnapshotManager.addSnapshot(data);
            if (m_BroadcastingState == 172) {
                if (m_JpegSender != null) {
                    m_JpegSender.sendImage(data);
                }
            }
            return true;
        }
    }
}
