/*
 * Runs a live view of a networked camera. It opens a control connection, starts the camera's live
 * stream once the control side reports ready, renders that stream, and can pass video, audio and
 * snapshot images on to a broadcaster. Most progress arrives as messages in onMessage, which moves
 * the integer connection state (181 on connect, 182 then 183 once initialization is done, 185 when
 * stopped) and the broadcasting state (170, 171, 172), and reacts to recording, settings, battery
 * and disconnect events. Button clicks and settings-dialog callbacks send commands through
 * mCameraControl, and the camera's replies come back as further messages. Timers schedule stream
 * restarts after a disconnect and give up after eight tries, while cleanup tears everything down
 * once, under mDestructionLock.
 */
package com.elvenia.mobileapp.wirelesscam.Firecam;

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
import android.os.Message;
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.application.ApplicationObserver;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.codec.AACDecoder;
import com.elvenia.mobileapp.lib.externalcam.CameraSettings;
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
 * Serves as the click listener for its own buttons and as the item listener for the snapshot
 * gallery.
 */
public class LiveFragment extends BaseLiveFragmentActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    @Override
    protected String getLogTag() {
        return TAG;
    }

    /**
     * Gives the base class this activity as the click listener it asks for.
     */
    @Override
    protected View.OnClickListener getOnClickListener() {
        return this;
    }


    /**
     * Dispatches messages posted to m_Handler by the camera control, the stream, the broadcaster
     * and the audio decoder. msg.what picks the event, and some events carry details in the
     * message Bundle. A code with no case here falls through the switch and has no effect.
     */
    @Override
    protected void onMessage(Message msg) {
        switch (msg.what) {
            case 30: { // broadcast state event
                Bundle bundle;
                int event;
                bundle = msg.getData();
                // The nested event code comes from the BroadcastState int. A missing key reads as
                // 0, which matches no case below, so nothing happens.
                event = bundle.getInt("BroadcastState");

                // switch event
                switch (event) {
                    // Event 4 gives the broadcaster's video stream to the camera so that live
                    // frames are forwarded, then starts battery polling. If no camera exists yet,
                    // only the polling starts.
                    case 4: {

                        if (m_WirelessCamera != null) {
                            m_WirelessCamera.setupVideoSender(m_Broadcaster.getVideoStream());
                        }
                        startBatteryLevelQuery();
                    }
                    break;
                    // Event 6 is the audio counterpart of event 4: the broadcaster's audio stream
                    // is attached to the camera when one exists.
                    case 6: {
                        if (m_WirelessCamera != null) {
                            m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
                        }
                    }
                    break;
                    // Keeps the JPEG stream so that SnapshotCreatingTask can push each new
                    // snapshot to it while the state is 172.
                    case 8: {
                        m_JpegSender = m_Broadcaster.getJpegStream();
                    }
                    break;
                    // Event 13 moves the broadcasting state to 172 and turns the button green, but
                    // only while a camera exists. The progress dialog, the reconnect timer and the
                    // reconnecting flag are cleared in both cases.
                    case 13: {
                        if (m_WirelessCamera != null) {
                            m_BroadcastButton.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.web_green_mots));
                            activateRecordingButton(true);
                            m_BroadcastingState = 172;

                            // If viewers are already counted, or a server recording is running,
                            // the broadcaster has to send data at once instead of waiting for a
                            // join event.
                            if (m_iViewerNum != 0 || m_bServerRec) {
                                m_Broadcaster.setHasViewer(true);
                            }

                            //tell settings dialog already tried fast start
                            SharedPreferences.Editor mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                            // Records that a fast start was tried, for the settings dialog to
                            // read. commit writes synchronously before the next step.
                            mPrefsEditor.putBoolean("wificam_fast_started_pref", true);
                            mPrefsEditor.commit();

                            m_bFastStart = false;

                            if (m_bUseGPS) {
                                m_Broadcaster.startGPSUpdates(getApplicationContext());
                                adjustGpsIndicator();
                            }
                            // When automatic server recording is enabled, the record request
                            // follows right after the broadcast comes up.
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
                    }
                    break;
                    case 22: {
                        // Event 22 resets the viewer count to zero.
                        m_iViewerNum = 0;
                    }
                    break;
                    case 24: {
                        // State 170 is not above 170, so later joins and leaves (messages 35 and
                        // 36) stop changing m_iViewerNum.
                        m_BroadcastingState = 170;
                    }
                    break;
                    default:
                        break;
                }
                break;
            }
            // Message 34 asks for a snapshot without the 8-second spacing that the snapshot button
            // applies.
            case 34:
                takeSnapshot();
                break;
            case 35: { // client joined
                // Viewers are counted only when the broadcasting state is above 170. In state 171
                // a join is counted but the broadcaster is not told. In state 172 the broadcaster
                // is also told it has a viewer.
                if (m_BroadcastingState > 170)
                    m_iViewerNum++;
                if (m_BroadcastingState == 172) {
                    m_Broadcaster.setHasViewer(true);
                }
            }
            break;
            case 36: { // client left
                // Uses the same above-170 threshold as the join case, so the count moves in step
                // with it.
                if (m_BroadcastingState > 170) {
                    m_iViewerNum--;
                }
            }
            break;
            case 37: { // server recording started
                // A server recording needs data even with no viewers, so sending is switched on.
                // The button shows the stop image and a snapshot is taken.
                m_bServerRec = true;
                m_Broadcaster.setHasViewer(true);
                m_ServerRecButton.setBackgroundResource(R.drawable.rec_stop_small);
                takeSnapshot();
            }
            break;
            case 39: { // server recording stopped
                m_bServerRec = false;
                // Sending stops only when nothing needs the data any more: no server recording and
                // no counted viewers, and only in state 172.
                if (m_BroadcastingState == 172 && m_iViewerNum == 0) {
                    m_Broadcaster.setHasViewer(false);
                }
            }
            break;
            case 41: { // new GPS position
                adjustGpsIndicator();
            }
            break;
            // Codes -4 and -2 share the disconnect handling with 500. The reaction depends on how
            // far the connection had got.
            case -4:
            case -2:
            case 500: { // camera stream disconnected
                switch (m_CamConnectState) {
                    // A disconnect in state 180 or 181, before startLiveStream has run, ends the
                    // activity.
                    case 180:
                    case 181:
                        finish();
                        break;
                    // In states 183 and 184 the preview stream is stopped and a restart may be
                    // scheduled.
                    case 183:
                    case 184:
                        stopCameraPreviewStream();
                        //count and restart
                        if (m_iReconnectTrial < 8) {
                            // The previous timer and task are cancelled first, so repeated
                            // disconnects leave a single pending restart, which runs 1500 ms later
                            // on the timer's thread.
                            if (m_RestartTimer != null)
                                m_RestartTimer.cancel();
                            Timer restartTimer = new Timer();
                            m_RestartTimer = restartTimer;
                            if (m_RestartTimerTask != null)
                                m_RestartTimerTask.cancel();
                            m_RestartTimerTask = new RestartTimerTask();
                            restartTimer.schedule(m_RestartTimerTask, 1500);
                            m_iReconnectTrial++;
                        } else {
                            //give up after 8 failed restarts
                            finish();
                        }
                        break;

                    default:
                }
                break;
            }
            case 100: // stream playing
                // A playing stream means the last restart worked, so the trial budget starts over
                // at zero.
                m_iReconnectTrial = 0;
                break;
            case 129: // camera initialization done
                // Acts only while waiting in state 181, so a repeated initialization message
                // cannot start a second stream.
                if (m_CamConnectState == 181) {
                    //start the live stream when the camera is ready to get control commands
                    mCameraControl.getMovieRecordingTime();

                    // The state passes through 182 before startLiveStream moves it on to 183.
                    m_CamConnectState = 182;

                    startLiveStream();

                    // Set here and cleared again by message 101 when audio playback starts.
                    m_bFirstConn = true;
                }
                break;
            case 112:
                Toast.makeText(getBaseContext(), "Failed to get snapshot", Toast.LENGTH_LONG).show();
                break;
            case 113: // snapshot file is ready
                // The snapshot file is read on the thread pool so the handler thread is not
                // blocked. The result is handled in onPostExecuteSafe.
                new SnapshotCreatingTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                break;
            case 118:
                dismissProgressDialogIfShowing();
                break;
            // Messages 114 to 117 report the outcome of start and stop recording requests. When a
            // request fails, the record status goes back to what it was before: false after a
            // failed start, true after a failed stop.
            case 114:
                setCameraRecordStatus(true);
                break;
            case 115:
                Toast.makeText(this, "Start recording failed.", Toast.LENGTH_SHORT).show();
                setCameraRecordStatus(false);
                break;
            case 116:
                setCameraRecordStatus(false);
                mCameraControl.getMovieMaxRecordingTime(); //used to see when the recording time is out
                break;
            case 117:
                Toast.makeText(this, "Stop recording failed.", Toast.LENGTH_SHORT).show();
                setCameraRecordStatus(true);
                break;
            case 119: // access point settings applied
                // The SSID and password kept by doPositiveClick_TetherSettingsDialog are saved
                // only once the camera confirms them. The activity then finishes.
                saveTetherDetails();
                dismissProgressDialogIfShowing();
                finish();
                break;
            case 120: // settings error
                // The code of the failed setting is read from the wificamsetting key. Codes not
                // listed are ignored without any message.
                switch (msg.getData().getInt("wificamsetting")) {
                    case 2002:
                        Toast.makeText(getBaseContext(), "Failed to set recording resolution", Toast.LENGTH_LONG).show();
                        break;
                    case 2003:
                        Toast.makeText(getBaseContext(), "Failed to set cyclic recording", Toast.LENGTH_LONG).show();
                        break;
                    case 9006:
                        Toast.makeText(getBaseContext(), "Failed to set recording quality", Toast.LENGTH_LONG).show();
                        break;
                    case 9002:
                        Toast.makeText(getBaseContext(), "Failed to set live bitrate", Toast.LENGTH_LONG).show();
                        break;
                    case 9001:
                        Toast.makeText(getBaseContext(), "Failed to set live frame rate", Toast.LENGTH_LONG).show();
                        break;
                    default:
                        break;
                }
                break;
            case 121: // settings updated
                break;
            case 110: { // firmware version
                String version = msg.getData().getString("version");
                // Stores the firmware version reported by the camera under wificam_version_pref.
                SharedPreferences.Editor mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
                mPrefsEditor.putString("wificam_version_pref", version);
                mPrefsEditor.commit();
                break;
            }
            case 133: { // remaining recording time
                // Integer division by 60 turns the value into whole minutes for the toast. For
                // example, 3599 gives 59, and a missing key gives 0.
                int maxTime = msg.getData().getInt("MaxRecTime", 0);
                Toast.makeText(getBaseContext(), "Camera can record further " + (maxTime / 60) + " minutes.", Toast.LENGTH_LONG).show();
                break;
            }
            case 101: { // audio playback started
                // If the broadcasting state is already 172, the broadcaster's audio stream is
                // attached again now that audio is playing.
                if (m_BroadcastingState == 172) {
                    m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
                }
                if (m_AudioRenderer != null)
                    m_AudioRenderer.setParamAudioFormat(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                m_bFirstConn = false;
                // The decoder is a shared instance. Without an audio renderer it is set up with
                // the handler alone.
                AACDecoder audioThread = AACDecoder.getInstance();
                if (m_AudioRenderer != null) {
                    audioThread.setup(m_Handler, m_AudioRenderer);
                } else {
                    audioThread.setup(m_Handler);
                }
                break;
            }
            // Messages 136, 137, 910 and 911 update the record button state directly. The 911 stop
            // also asks for the maximum recording time, like 116.
            case 136:
                setCameraRecordStatus(true);
                break;
            case 137:
                setCameraRecordStatus(false);
                break;
            // Either offline code ends the activity after the toast.
            case 904:
            case 905:
                Toast.makeText(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG).show();
                finish();
                break;
            case 907: // camera storage full
                Toast.makeText(getBaseContext(), "Camera storage full. ", Toast.LENGTH_LONG).show();
                // A running broadcast is stopped before the camera is asked to stop recording.
                if (m_BroadcastingState == 172) {
                    stopBroadcastToServer(false);
                }
                mCameraControl.stopRecord();
                break;
            case 920: { // battery level update
                Bundle bundle = msg.getData();
                try {
                    // BatteryLevel arrives as a string. Levels 0 to 5 map to icons, with 3 and 4
                    // sharing the empty icon, and any other number leaves the icon unchanged. A
                    // missing or non-numeric string, or a menu not yet created (m_BatteryStatus
                    // still null), throws inside the try and is dropped by the empty catch.
                    int level = Integer.parseInt(bundle.getString("BatteryLevel"));
                    switch (level) {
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
                }
                break;
            }
            case 910:
                setCameraRecordStatus(true);
                break;
            case 911:
                setCameraRecordStatus(false);
                mCameraControl.getMovieMaxRecordingTime();
                break;
        }
    }

    private static final String TAG = "LiveFragment";

    /**
     * Pending restart task, kept so that a later disconnect or cleanup can cancel it.
     */
    private RestartTimerTask m_RestartTimerTask;
    /**
     * Timer that runs m_RestartTimerTask. It is replaced on each scheduled restart and set to null
     * in cleanup.
     */
    private Timer m_RestartTimer = null;
    /**
     * Camera address from the CamIPAddress extra. It is given to both NovatekControl and
     * WirelessCamera.
     */
    private String m_sIPAddress = "";
    /**
     * New access-point credentials, held from the dialog's confirm until message 119 saves them.
     */
    private String m_sNewSSID = null;
    private String m_sNewPassword = null;
    /**
     * Time in milliseconds of the last snapshot the button accepted, used for the 8000 ms spacing
     * in onClick.
     */
    private long m_lLastSnapshotTime = 0;
    /**
     * Battery menu item. It stays null until onCreateOptionsMenu runs.
     */
    private MenuItem m_BatteryStatus = null;

//------------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout comes first because the button and visibility code below uses the views that
        // initLayout looks up.
        initLayout();

        //get intent data
        Intent intent = getIntent();
        // With no intent, no connection is started. A missing CamIPAddress extra leaves the
        // address null.
        if (intent != null) {
            m_sIPAddress = intent.getStringExtra("CamIPAddress");
            startConnectToCamera();
        }

        // Unless the skip preference is set, the broadcast and server-record buttons are hidden
        // when mobile data is off.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wificam_skip_tether_pref", false)) {
            if (!ApplicationObserver.getInstance().checkMobileConnection(getApplicationContext())) {
                Toast.makeText(this, "Internet connection over mobile is off. You won't be able to broadcast.", Toast.LENGTH_LONG).show();
                if (m_BroadcastButton != null)
                    m_BroadcastButton.setVisibility(View.INVISIBLE);
                if (m_ServerRecButton != null)
                    m_ServerRecButton.setVisibility(View.INVISIBLE);
            }
        }

        // 0x10: account may broadcast
        if ((PreferenceManager.getDefaultSharedPreferences(this).getInt("account_rights_pref", 0) & 0x10) == 0) {
            // A missing account_rights_pref reads as 0, so both buttons are hidden unless the
            // stored rights have bit 0x10 set.
            if (m_BroadcastButton != null)
                m_BroadcastButton.setVisibility(View.INVISIBLE);
            if (m_ServerRecButton != null)
                m_ServerRecButton.setVisibility(View.INVISIBLE);

            Toast.makeText(this, "Your account cannot broadcast.", Toast.LENGTH_SHORT).show();
        }

        // The renderer is prepared here. The stream it shows is started later, when message 129
        // arrives.
        PreparePreview();
    }

    static {
        // Turns on vector drawables from resources for the support library before any instance
        // inflates its layout.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private void setActionBarTitle(ActionBar actionBar) {
        // The title comes from the CamName extra, with a fixed name as fallback. If the title view
        // or the intent is missing, the title is left as it is.
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        Intent intent = getIntent();
        if (toolbarTitle != null && intent != null) {
            String camName = intent.getStringExtra("CamName");
            if (camName != null) {
                toolbarTitle.setText(camName);
            } else {
                toolbarTitle.setText("BWV Camera");
            }
        }
    }

    public void initLayout() {
        setContentView(R.layout.wifilive_fragment);

        // Find the toolbar view inside the activity layout
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_top);
        // Sets the Toolbar to act as the ActionBar for this Activity window.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Shows the home icon as an up button. Its click reaches onOptionsItemSelected as
        // android.R.id.home.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_HOME);
        setActionBarTitle(actionBar);

        //////////////////// initialize all Layout variables ////////////////////
        m_WifiCamRecButton = (ImageButton) findViewById(R.id.WifiCamRecordingButton);
        m_SnapshotButton = (ImageButton) findViewById(R.id.CamSnapshotButton);
        m_BroadcastButton = (ImageButton) findViewById(R.id.CamBroadcastButton);
        m_ServerRecButton = (Button) findViewById(R.id.CamRecordingButton);
        m_BroadcastButton.setOnClickListener(this);
        m_SnapshotButton.setOnClickListener(this);
        m_WifiCamRecButton.setOnClickListener(this);

        // The server-record button starts hidden. It gets its click listener when
        // activateRecordingButton(true) runs.
        activateRecordingButton(false);

        ///////////////////////// Renderer surface /////////////////////////
        m_RenderView = (SurfaceView) findViewById(R.id.CamView);

        // The video surface is sized from the first layout pass that reports a width above zero:
        // height = width * 9 / 16. For example, a width of 1080 gives a height of 607 after
        // integer division.
        findViewById(android.R.id.content).getRootView().getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        m_ViewWidth = findViewById(android.R.id.content).getRootView().getWidth();
                        if (m_ViewWidth > 0) {
                            m_ViewHeight = m_ViewWidth * 9 / 16;

                            m_RenderView.getLayoutParams().height = m_ViewHeight;
                            m_RenderView.getLayoutParams().width = m_ViewWidth;
                            // After sizing, the listener removes itself so later layouts do not
                            // resize the surface. While the width is still 0 it stays registered.
                            findViewById(android.R.id.content).getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            // If the stream is already in state 184, the video renderer gets the
                            // surface and its new size straight away.
                            if (m_CamConnectState == 184 && m_VideoRenderer != null) {
                                m_VideoRenderer.setParamVideoFormat(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                            }
                        }
                    }
                });

        ///////////////////////// Snapshot Gallery /////////////////////////
        m_ImageAdapter = new ImageAdapter(this);
        // The gallery shows snapshot thumbnails that SnapshotCreatingTask adds. Taps go to
        // onItemClick.
        m_Gallery = (HorizontalListView) findViewById(R.id.WifiSnapshotGallery);
        m_Gallery.setAdapter(m_ImageAdapter);
        m_Gallery.setOnItemClickListener(this);
    }

    @Override
    public void onStart() {
        // The auto-record preference is read again on every start, so a change made while the
        // activity was stopped applies to the next broadcast click.
        super.onStart();

        //get broadcasting settings
        m_bAutoCameraRec = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("wificam_auto_local_rec_broadcast_oncall_pref", false);
    }


    @Override
    protected void onPause() {
        super.onPause();

        // After cleanup, m_Renderer is null, and the DESTROYED check keeps block and unBlock from
        // being called on it.
        if (mState != STATE.DESTROYED) {
            m_Renderer.block();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mState != STATE.DESTROYED) {
            m_Renderer.unBlock();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Runs its body at most once. The DESTROYED check under mDestructionLock turns later calls
     * from back, home or onDestroy into no-ops.
     */
    @Override
    protected void cleanup() {
        synchronized (mDestructionLock) {
            if (mState != STATE.DESTROYED) {
                mState = STATE.DESTROYED;

                // Pending restart timers are cancelled before the stream is torn down, so no
                // queued restart runs afterwards.
                if (m_RestartTimerTask != null)
                    m_RestartTimerTask.cancel();
                if (m_RestartTimer != null) {
                    m_RestartTimer.cancel();
                    m_RestartTimer = null;
                }

                dismissProgressDialogIfShowing();

                if(mReconnectTimer != null) {
                    mReconnectTimer.cancel();
                    mReconnectTimer = null;
                }

                // Any broadcasting state above 171 is stopped before the preview and the camera
                // connection are released.
                if (m_BroadcastingState > 171)
                    stopBroadcastToServer(false);

                stopPreview();

                disconnectFromCamera();
                // Stored snapshots are cleared last, after the camera is disconnected.
                if (m_SnapshotManager != null)
                    m_SnapshotManager.clearSnapshots();

                super.cleanup();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // cleanup runs here, so the cleanup call from onDestroy finds the state already DESTROYED.
        super.onBackPressed();
        cleanup();
        finish();
    }

    @Override
    public void onDestroy() {
        // Covers finishes that did not go through back or home, such as the finish calls in
        // onMessage.
        if (mState != STATE.DESTROYED) {
            cleanup();
        }
        super.onDestroy();
    }
    //------------------------------------------------------------------------------

    private void PreparePreview() {
        // The renderer is a shared instance. It is initialized with the audio flag and the
        // master-stream audio preference, then started.
        m_Renderer = mViewRenderer.getInstance();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        m_Renderer.initialize(m_bAudioEnabled, true,prefs.getBoolean("wificam_master_stream_audio_pref", false));

        // The video and audio renderers are cached for the layout listener and message 101.
        // stopPreview clears them.
        m_VideoRenderer = m_Renderer.getVideoRenderer();
        m_AudioRenderer = m_Renderer.getAudioRenderer();

        m_Renderer.play();
    }

    /**
     * Releases the renderer and drops all renderer references, so later code has to check these
     * fields for null. m_WirelessCamera is cleared even when no renderer was left.
     */
    private void stopPreview() {
        if (m_WirelessCamera != null)
            m_WirelessCamera.stopPreview();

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
     * When deactivated, the button is only hidden. Its listener stays attached, but an invisible
     * view receives no taps.
     */
    @Override
    public void activateRecordingButton(boolean state) {
        m_ServerRecButton.setActivated(state);

        if (state) {
            m_ServerRecButton.setVisibility(View.VISIBLE);
            m_ServerRecButton.setOnClickListener(this);
        } else {
            m_ServerRecButton.setVisibility(View.INVISIBLE);
        }
    }

    public void startConnectToCamera() {

        // While the progress dialog is showing, a second call is ignored. Otherwise the state
        // becomes 181 and a new control connection is created for m_sIPAddress.
        if (m_ProgressDialog == null || !m_ProgressDialog.isShowing()) {
            // update camera state
            m_CamConnectState = 181;

            m_ProgressDialog = ProgressDialog.show(this, "", "", true);
            m_ProgressDialog.setCancelable(true);

            mCameraControl = new NovatekControl(m_sIPAddress);
            // Replies from the camera control are posted to m_Handler and handled in onMessage.
            mCameraControl.setHandler(m_Handler, getApplicationContext(), false);

            //update time
            mCameraControl.setDateTime(new Date());

            // The firmware reply arrives as message 110 and the status reply updates the settings
            // that getCamSettings returns. The viewfinder request is sent last, and its completion
            // arrives as message 129.
            mCameraControl.getFirmwareVersion();

            mCameraControl.getStatus();

            // try to enable raw data transmission = start viewfinder -> after response camera is ready
            mCameraControl.startViewFinder(true);
        }
    }

    public void startLiveStream() {
        // A new stream client is created on every call. Its events, including 100 for playing, go
        // to m_Handler.
        m_CamConnectState = 183;
        m_WirelessCamera = new WirelessCamera(m_sIPAddress, PreferenceManager.getDefaultSharedPreferences(this));
        m_WirelessCamera.setHandler(m_Handler);
        m_WirelessCamera.startLiveConnect();
    }

    public void stopLiveStream() {
        // State 185 is the only state from which restartLiveStream restarts.
        m_CamConnectState = 185;
        // The senders are detached only in state 172, so the broadcaster stops getting frames
        // before the preview stops.
        if (m_BroadcastingState == 172 && m_WirelessCamera != null) {
            m_WirelessCamera.setupVideoSender(null);
            m_WirelessCamera.setupAudioSender(null);
        }

        if (m_WirelessCamera != null)
            m_WirelessCamera.stopPreview();


        setCameraRecordStatus(false);//Switch off the start recording button
    }

    public void restartLiveStream() {
        //start live stream again after it was stopped

        synchronized (mDestructionLock) {
        // Restarts only from state 185, under the same lock that cleanup uses, and reuses the
        // existing client. If m_WirelessCamera is null, only the state changes, to 183.
        if (m_CamConnectState == 185) {

            m_CamConnectState = 183;

            if (m_WirelessCamera != null) {
                m_WirelessCamera.startLiveConnect();
            }
        }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.CamBroadcastButton:
                // The broadcast button toggles: in state 172 it stops the broadcast, in any other
                // state it starts one.
                mState = mState == STATE.STRAEMING ? STATE.IDLE : STATE.STRAEMING;
                if (m_BroadcastingState == 172) {
                    stopBroadcastToServer(false);
                } else {
                    //first start camera recording if wanted, then restart the live stream
                    if (m_bAutoCameraRec && !getCameraRecordStatus()) {
                        mCameraControl.startRecord();
                        mIsAutoRecording = true;

                        stopCameraPreviewStream();
                        Timer restartTimer = new Timer();
                        restartTimer.schedule(new RestartTimerTask(), 1000);
                    } else {
                        startBroadcastToServer(true);
                    }
                }
                m_BroadcastingState = 171;
                break;
            case R.id.CamRecordingButton:
                // Server recording controls act only in state 172. A stop updates the button at
                // once, while a start waits for message 37 to change it.
                if (m_BroadcastingState == 172) {
                    if (m_bServerRec) {
                        m_Broadcaster.SendStopRecordRequest("Firecam", " ", " ");
                        m_bServerRec = false;
                        if (m_BroadcastingState == 172 && m_iViewerNum == 0) {
                            m_Broadcaster.setHasViewer(false);
                        }
                        m_ServerRecButton.setBackgroundResource(R.drawable.control_rec_small);
                    } else {
                        m_Broadcaster.SendRecordRequest();
                    }
                }
                break;
            case R.id.CamSnapshotButton:
                // A snapshot needs state 184 and more than 8000 ms since the last accepted one.
                // After one is taken, a click 5 s later is ignored, and a click 9 s later takes
                // another.
                if (m_CamConnectState == 184) {
                    long lTime = System.currentTimeMillis();
                    if (lTime - m_lLastSnapshotTime > 8000) { //at least 8s time between snapshots
                        takeSnapshot();

                        m_lLastSnapshotTime = lTime;
                    }
                }
                break;
            case R.id.WifiCamRecordingButton:
                // Camera recording cannot be toggled while the broadcasting state is above 171.
                // The outcome arrives as messages 114 to 117.
                if (m_BroadcastingState > 171) {
                    Toast.makeText(getBaseContext(), "Recording state can't be changed while broadcasting.", Toast.LENGTH_SHORT).show();
                    return;
                }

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
        // Only positions below the snapshot count open the viewer, which gets the position as
        // SnapshotId.
        if (pos < m_iSnapshotNum) {
            final Intent viewing_intent = new Intent(this, SnapshotSingleView.class);
            viewing_intent.putExtra("SnapshotId", pos);
            viewing_intent.putExtra("SnapshotSharable", true);
            startActivity(viewing_intent);
        } else {
            Toast.makeText(this, "Error: Snapshot nr. " + id + " does not exist", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.wificam_menu, menu);
        // Once this is set, message 920 can change the battery icon.
        m_BatteryStatus = menu.findItem(R.id.BatteryStatus);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // 0x800: account may change settings
        switch (item.getItemId()) {
            // Going up tears down and finishes the same way as the back button.
            case android.R.id.home:
                cleanup();
                finish();
                break;
            case R.id.WifiCamSettings:
                // Each settings dialog requires bit 0x800 in m_AccountRights. The About dialog
                // needs no rights.
                if ((m_AccountRights & 0x800) > 0)
                    setWifiCamSettings();
                else
                    Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.WifiCamSysSettings:
                if ((m_AccountRights & 0x800) > 0)
                    setWifiCamPowerSettings();
                else
                    Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.CamBroadcastSettings:
                if ((m_AccountRights & 0x800) > 0)
                    setBroadCastSettings();
                else
                    Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                break;

            case R.id.WifiCamAPSettings:
                if ((m_AccountRights & 0x800) > 0)
                    setAPSettings();
                else
                    Toast.makeText(this, "Your account is not allowed to change settings.", Toast.LENGTH_SHORT).show();
                break;
            case R.id.WifiCamAbout:
                createVersionDialog();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    public void setWifiCamSettings() {
        // Create the fragment and show it as a dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // A dialog already shown under the same tag is removed in the same transaction before the
        // new one is shown. The dialog cannot be cancelled.
        Fragment prev = getFragmentManager().findFragmentByTag("CamDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        CamVideoSettingsDialog newFragment = CamVideoSettingsDialog.newInstanceWithDetails(2);
        newFragment.setCancelable(false);
        newFragment.show(ft, "CamDialogFragment");
    }

    public void setWifiCamPowerSettings() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Same remove-then-show pattern under its own tag, for the system settings dialog.
        Fragment prev = getFragmentManager().findFragmentByTag("CamSysDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        CamSysSettingsDialog newFragment = CamSysSettingsDialog.newInstanceWithDetails(2);
        newFragment.setCancelable(false);
        newFragment.show(ft, "CamSysDialogFragment");
    }

    public void setBroadCastSettings() {
        // Create the fragment and show it as a dialog.
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        // Same remove-then-show pattern, for the broadcast settings dialog.
        Fragment prev = getFragmentManager().findFragmentByTag("CamBroadCastSettingsFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        CamBroadCastSettingsDialog newFragment = CamBroadCastSettingsDialog.newInstanceWithDetails(2);
        newFragment.setCancelable(false);
        newFragment.show(ft, "CamBroadCastSettingsFragment");
    }

    public void setAPSettings() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        // Fills the dialog with the stored tether SSID and password, using empty strings when none
        // are stored.
        String tetherSSID = pref.getString("wificam_tether_ssid_pref", "");
        String tetherPW = pref.getString("wificam_tether_password_pref", "");
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("APDialogFragment");
        if (prev != null) {
            ft.remove(prev);
        }
        APSettingsDialog newFragment = APSettingsDialog.newInstanceWithDetails(tetherSSID, tetherPW, 2);
        newFragment.setCancelable(false);
        newFragment.show(ft, "APDialogFragment");
    }

    //fragments callbacks
    ///////////////////////////////////////////////////////////////////////////////////////////
    public void doPositiveClick_TetherSettingsDialog(String ssid, String password) {
        // The progress dialog stays up until message 119 dismisses it. The credentials are kept so
        // that saveTetherDetails can store them then.
        m_ProgressDialog = ProgressDialog.show(this, "", "", true);
        m_ProgressDialog.setCancelable(true);

        m_sNewSSID = ssid;
        m_sNewPassword = password;
        mCameraControl.setAPSettings(ssid, password);
    }

    private void saveTetherDetails() {
        SharedPreferences.Editor mPrefsEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
        // The changed flag is stored together with the new SSID and password in one commit.
        mPrefsEditor.putBoolean("wificam_tether_changed_pref", true);
        mPrefsEditor.putString("wificam_tether_ssid_pref", m_sNewSSID);
        mPrefsEditor.putString("wificam_tether_password_pref", m_sNewPassword);
        mPrefsEditor.commit();
    }

    public void doPositiveClick_CamSysSettingsDialog(int powerMode, boolean bReset) {
        // The power mode is sent first.
        mCameraControl.setPowerMode(powerMode);

        boolean restart = false;

        if (bReset) {
            mCameraControl.setSystemReset();
            restart = true;
        }

        // After a reset, the camera is switched off with mode 4, the state is set to 180, and the
        // activity finishes. Without a reset, the status is read again after 5000 ms through
        // GetStatusTimerTask.
        if (restart) {
            Toast.makeText(this, "Camera needs to be restarted after reset camera settings.", Toast.LENGTH_SHORT).show();
            // 4: switch camera off
            mCameraControl.setPowerMode(4);
            m_CamConnectState = 180;
            finish();
        } else {
            // refresh the camera status after the settings were applied
            Timer statusTimer = new Timer();
            statusTimer.schedule(new GetStatusTimerTask(), 5000);
        }
    }

    public CameraSettings getCamSettings() {
        // Returns the camera control's current settings, which the video settings callback
        // compares against.
        return mCameraControl.getCamSettings();

    }

    public void doPositiveClick_CamVideoSettingsDialog(int LiveBitrate, int LiveFramrate, int RecSize, int RecQuality, int RecChnTime, boolean RecCyclic) {
        boolean restart = false;
        // Only values that differ from the current camera settings are sent. A change of live
        // bitrate or frame rate requires a restart. A change of recording size or quality requires
        // one only while the camera is recording. A change of chunk time never does. For example,
        // changing only the quality while not recording sends it and reads the status again, while
        // changing the bitrate switches the camera off with mode 4 and finishes.
        CameraSettings camSettings = getCamSettings();

        if (LiveBitrate != camSettings.LiveBitrate) {
            restart = true;
            mCameraControl.setLiveBitrate(LiveBitrate);
        }
        if (LiveFramrate != camSettings.LiveFps) {
            restart = true;
            mCameraControl.setLiveFramerate(LiveFramrate);
        }
        if (RecSize != camSettings.RecSize) {
            if (getCameraRecordStatus())
                restart = true;
            mCameraControl.setRecordingSize(RecSize);
        }
        if (RecQuality != camSettings.RecQuality) {
            if (getCameraRecordStatus())
                restart = true;
            mCameraControl.setRecordingQuality(RecQuality);
        }

        if (RecChnTime != camSettings.RecChunkTime) {
            mCameraControl.setRecordingChunkTime(RecChnTime);
        }

        if (!restart) {
            mCameraControl.getStatus();
        } else {
            Toast.makeText(this, "Camera needs to be restarted to apply the settings.", Toast.LENGTH_SHORT).show();
            mCameraControl.setPowerMode(4);
            finish();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////////////
    private class RestartTimerTask extends TimerTask {
        /**
         * Runs restartLiveStream on the Timer's background thread, not the UI thread. The lock in
         * restartLiveStream keeps it from overlapping cleanup.
         */
        @Override
        public void run() {
            restartLiveStream();
        }
    }

    private class GetStatusTimerTask extends TimerTask {
        /**
         * Asks for the camera status on the timer thread. The reply comes back through m_Handler.
         */
        @Override
        public void run() {
            mCameraControl.getStatus();
        }
    }

    public Dialog onCreateBatteryWarningDialog() {
        // Builds a low-battery alert whose only button dismisses it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Use the Builder class for convenient dialog construction
        builder.setIcon(R.drawable.battery_low).setMessage("Warning: Battery low")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // User clicked OK button
                        dialog.dismiss();
                    }
                });
        AlertDialog dialog = builder.create();

        // Create the AlertDialog object and return it
        return dialog;
    }


    /////////////////////////////////////////////////////////////////////

    private class SnapshotCreatingTask extends AsyncTaskSafe<Void, Void, Boolean> {

        @Override
        protected void onPostExecuteSafe(Boolean success) {
            // On success the snapshot count goes up, which widens the positions that onItemClick
            // accepts. The thumbnail is then decoded from snapshot index 0.
            if (success) {
                m_iSnapshotNum++;

                //create thumbnail
                byte[] buf = m_SnapshotManager.getSnapshot(0);
                // decodeByteArray returns null if the bytes are not a decodable image.
                Bitmap bmThumbnail = BitmapFactory.decodeByteArray(buf, 0, buf.length);

                m_ImageAdapter.addThumbnail(bmThumbnail);
            }
        }

        @Override
        protected Boolean doInBackgroundSafe(Void... params)
        {
            // Reads the whole temporary JPEG into memory. Any exception, such as a missing file,
            // leaves result null, so the task returns false and nothing is stored.
            byte[] result = null;

            try {
                RandomAccessFile fileSingleTmp = new RandomAccessFile("/sdcard/mviewRecording//tmp.jpg", "r");
                try {
                    // The file length is cast to int to size the buffer, and the file is closed in
                    // finally whether or not the read succeeds.
                    result = new byte[(int) fileSingleTmp.length()];
                    fileSingleTmp.read(result);
                } finally {
                    fileSingleTmp.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
                result = null;
            }

            if (result == null) {
                return false;
            }
            else {
                // The stored snapshot is also sent to the broadcast in state 172, once event 8 has
                // provided the JPEG stream.
                m_SnapshotManager.addSnapshot(result);

                //send snapshot to the broadcast
                if (m_BroadcastingState == 172 && m_JpegSender != null) {
                    m_JpegSender.sendImage(result);
                }
            }

            return true;
        }
    }
}
