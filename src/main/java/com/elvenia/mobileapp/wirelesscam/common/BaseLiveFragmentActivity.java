/*
 * Shared base for live camera screens: it holds the camera, broadcaster, renderer and UI state
 * that subclasses fill in, and reacts to messages posted to m_Handler. Lifecycle methods take a
 * wake lock and a Wi-Fi lock in onCreate and release them in onDestroy, and read reconnect, audio,
 * fast-start, GPS and server-recording settings from the default shared preferences. A render
 * start (message 100) wires the broadcast according to m_BroadcastingState. A broadcast error
 * (message 31) tears the broadcast down and then either retries through reConnectStream or stops
 * it. Background work runs in AsyncTask thread-pool tasks and on one Timer that polls battery
 * level, and several fields are written from those threads as well as from the UI thread.
 */
package com.elvenia.mobileapp.wirelesscam.common;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Toast;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.ImageAdapter;
import com.elvenia.mobileapp.lib.broadcaster.RtpBroadcaster;
import com.elvenia.mobileapp.lib.codec.H264Decoder;
import com.elvenia.mobileapp.lib.externalcam.ICameraControl;
import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;
import com.elvenia.mobileapp.lib.externalcam.WirelessCamera;
import com.elvenia.mobileapp.lib.packetizer.JPEGPacketizer;
import com.elvenia.mobileapp.lib.renderer.IAudioRenderer;
import com.elvenia.mobileapp.lib.renderer.IRenderer;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.streaming.SnapshotManager;
import com.elvenia.mobileapp.lib.ui.HorizontalListView;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;
import com.elvenia.mobileapp.wirelesscam.WifiManagerExtended;

import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Subclasses supply the log tag, the click listener for the server record button, and onMessage,
 * which m_Handler calls after the base handling of each message.
 */
public abstract class BaseLiveFragmentActivity extends AppCompatActivity {
    /**
     * Only STRAEMING lets a broadcast error or an expired reconnect countdown start another
     * reconnect; DESTROYED makes m_Handler drop messages and makes showProgressDialog do nothing.
     */
    public enum STATE {
        IDLE,
        STRAEMING,
        DESTROYED,
    }

    protected Toast mActivityToast;
    /**
     * Tick period of the reconnect countdown in ms; onTick is empty, so only onFinish has an
     * effect.
     */
    private static final int RECONNECT_CDT_TICK_INTERVAL = 2000;
    /**
     * Reconnect countdown length in ms, used when auto_reconnect_pref is empty.
     */
    private static final int RECONNECT_CDT_DEFAULT_DURATION = 10000;
    private WifiManagerExtended mWifiManagerExtended;
    private WifiManager.WifiLock mWifiLock;

    /**
     * m_Handler holds this lock for the whole of each message, including the DESTROYED check, so
     * code that takes the same lock cannot run in the middle of message handling.
     */
    protected final Object mDestructionLock = new Object();
    protected IAudioRenderer m_AudioRenderer;
    protected IRenderer m_Renderer;
    protected IVideoRenderer m_VideoRenderer;
    protected Timer mTimer;
    private QueryBatteryLevelTimerTask m_QueryBatteryLevelTimerTask;
    protected boolean m_bUseGPS = false;
    protected boolean m_bAutoServerRec = false; // record at server side flag
    protected boolean m_bAutoCameraRec = false; // record in camera flag
    protected boolean m_bFastStart = false;
    protected boolean m_bAudioEnabled = false;
    protected int m_AccountRights = 0;

    protected SnapshotManager m_SnapshotManager = null;
    protected RtpBroadcaster m_Broadcaster = null;
    protected boolean mIsAutoRecording = false;
    protected int m_ViewWidth = 0;
    protected int m_ViewHeight = 0;
    protected ImageButton m_WifiCamRecButton = null;
    protected ImageButton m_SnapshotButton = null;
    protected ImageButton m_BroadcastButton = null;
    protected Button m_ServerRecButton = null;
    protected SurfaceView m_RenderView = null;
    protected ImageAdapter m_ImageAdapter = null;
    protected HorizontalListView m_Gallery = null;
    protected ProgressDialog m_ProgressDialog = null;
    protected int m_iViewerNum = 0;
    protected int m_iSnapshotNum = 0;

    /**
     * Read by the reconnect countdown and the error handling to decide whether to retry.
     */
    protected STATE mState = STATE.IDLE;
    protected JPEGPacketizer m_JpegSender = null;
    /**
     * 170 is the starting value, and it is the value that stopBroadcastToServer and
     * ReconnectingAsyncTask write back.
     */
    protected int m_BroadcastingState = 170;
    protected WirelessCamera m_WirelessCamera = null;
    protected ICameraControl mCameraControl = null;
    protected boolean mIsReconnecting = false;
    /**
     * Countdown length in ms for each reconnect attempt; 0 turns retries off, and a connection
     * error then ends the broadcast instead.
     */
    protected int mAutoReconnectInterval = 0;
    protected CountDownTimer mReconnectTimer = null;
    /**
     * Only tested here for being above zero, which makes a Novatek camera be asked for its
     * recording time after rendering restarts.
     */
    protected int m_iReconnectTrial = 0;
    protected boolean m_bServerRec = false;
    /**
     * While true, each render start sets up the video renderer and closes the progress dialog.
     */
    protected boolean m_bFirstConn = true;
    /**
     * Starts at 180, becomes 184 on each render start and 185 when the preview is stopped.
     */
    protected int m_CamConnectState = 180;

    private Dialog m_LowBatteryDialog = null;
    private PowerManager.WakeLock mWakeLock = null;
    private ImageButton m_GpsIndicator = null;
    /**
     * Camera-side recording flag, changed only through setCameraRecordStatus so the button image
     * stays in step with it.
     */
    private boolean m_bCamRec = false;
    private AlertDialog m_VersionDialog = null;

    protected void setState(STATE state) {
        mState = state;
    }

    /**
     * Cancel button of the connecting dialog. The countdown is cancelled first so its onFinish
     * cannot open another reconnect, and the state goes to IDLE so a later connection error does
     * not retry. The broadcast then stops with bError false, so an automatic camera recording may
     * be stopped too.
     */
    DialogInterface.OnClickListener mCancelBroadcastConnectionListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (mReconnectTimer != null) {
                mReconnectTimer.cancel();
                mReconnectTimer = null;
            }

            mIsReconnecting = false;
            mState = STATE.IDLE;
            dismissProgressDialogIfShowing();
            stopBroadcastToServer(false);
        }
    };

    /**
     * Each message reaches messageHandler first and then the subclass's onMessage; an exception
     * from either is logged and dropped, so one bad message does not end the handler.
     */
    protected final Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            synchronized (mDestructionLock) {

                if (mState != STATE.DESTROYED) {
                    try {
                        messageHandler(msg);
                        onMessage(msg);
                    } catch (Exception e) {
                        Log.e(getLogTag(), Log.getStackTraceString(e));
                    }
                }
            }
        }
    };

    /**
     * Set once when the object is built, from the subclass's getLogTag.
     */
    private String TAG = getLogTag();

    // ==================================================================
    // Life cycle
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A partial wake lock keeps the CPU running while the screen is off; it is released in
        // onDestroy.
        mWakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "LiveFragmentWakeLock");
        mWakeLock.acquire();

        mWifiManagerExtended = new WifiManagerExtended(this);
        mWifiManagerExtended.aquireWifiLock();


        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The setting holds seconds: for example "15" gives 15000 ms, an empty value gives the
        // 10000 ms default, and "0" turns automatic reconnect off.
        String autoReconnect = preferences.getString("auto_reconnect_pref", "");
        if (autoReconnect.length() > 0) {
            mAutoReconnectInterval = Integer.parseInt(autoReconnect) * 1000;
        } else {
            mAutoReconnectInterval = RECONNECT_CDT_DEFAULT_DURATION;
        }

        m_bAudioEnabled = preferences.getBoolean("wificam_enable_audio_pref", false);

        // One timer shared by the battery polling and the delayed recording-time query.
        mTimer = new Timer();
    }

    @Override
    public void onStart() {
        super.onStart();

        m_SnapshotManager = SnapshotManager.getInstance();
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        m_bFastStart = preferences.getBoolean("wificam_fast_start_pref", false);
        String mac_addr = preferences.getString("wificam_default_mac_pref", "");
        // Fast start needs a saved default camera MAC address, so an empty one turns it off
        // whatever the fast-start setting says.
        if (mac_addr.isEmpty()) {
            m_bFastStart = false;
        }

        String userName = preferences.getString("username_pref", "");  //the String shown is default if preference hasn't been declared

        // read gps and auto server rec settings
        m_bUseGPS = preferences.getBoolean("wificam_gps_broadcast_pref", false);
        m_bAutoServerRec = preferences.getBoolean("wificam_autorec_broadcast_pref", false);

        // get account rights
        m_AccountRights = preferences.getInt("account_rights_pref", 0x0);

        m_SnapshotManager.setCurrentViewAccount(userName);
    }

    @Override
    public void onDestroy() {
        // Releases both locks taken in onCreate.
        mWakeLock.release();
        mWifiManagerExtended.releaseWifiLock();
        super.onDestroy();
    }

    protected void turnONOffGpsIndicator(boolean bSwitch) {
        // The view is looked up on each call; a layout without it makes this a no-op.
        m_GpsIndicator = (ImageButton) findViewById(R.id.GpsIndicator);
        if (m_GpsIndicator != null) {
            if (bSwitch) {
                m_GpsIndicator.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.web_green_mots));
            } else {
                m_GpsIndicator.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.ash_mots));
            }
        }
    }

    protected void adjustGpsIndicator() {
        // With GPS on, the indicator follows whether the tracker can get a location, but is left
        // as it is while there is no broadcaster or tracker. With GPS off it is always grey.
        if (m_bUseGPS) {
            if (m_Broadcaster != null && m_Broadcaster.m_GPSTracker != null) {
                boolean bState = m_Broadcaster.m_GPSTracker.canGetLocation();
                turnONOffGpsIndicator(bState);
            }
        } else {
            turnONOffGpsIndicator(false);
        }
    }

    protected boolean getCameraRecordStatus() {
        return m_bCamRec;
    }

    protected void setCameraRecordStatus(boolean bStatus) {
        m_bCamRec = bStatus;
        // m_WifiCamRecButton must be set before this runs. Clearing the status also clears
        // mIsAutoRecording, so stopBroadcastToServer will not try to stop a recording that has
        // already ended.
        if (m_bCamRec) {
            m_WifiCamRecButton.setImageResource(R.drawable.mots_stop_recording);
        } else {
            m_WifiCamRecButton.setImageResource(R.drawable.mots_record);
            mIsAutoRecording = false;
        }
    }

    private void createSnapshotFromBitmap(Bitmap bitmap) {
        new CreateSnapshotFromBitmapAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, bitmap);
    }

    protected void createVersionDialog() {
        // Closes any version dialog still shown, so only one is up at a time.
        if ((m_VersionDialog != null) && m_VersionDialog.isShowing()) {
            m_VersionDialog.dismiss();
        }

        m_VersionDialog = new AlertDialog.Builder(this).create();

        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String version = preferences.getString("wificam_version_pref", "");
        m_VersionDialog.setMessage(version);
        m_VersionDialog.setTitle("Firmware version");
        m_VersionDialog.show();
    }

    /**
     * (un)highlights record button
     *
     * @param on true - hightlight, false - cancel hightlight
     */
    public void activateRecordingButton(boolean on) {
        // The click listener is attached only when highlighting; turning it off hides the button
        // and leaves the last listener in place.
        m_ServerRecButton.setActivated(on);

        if (on) {
            m_ServerRecButton.setVisibility(View.VISIBLE);
            m_ServerRecButton.setOnClickListener(getOnClickListener());
        } else {
            m_ServerRecButton.setVisibility(View.INVISIBLE);
        }
    }

    protected void showToast(Context context, CharSequence text, int duration) {
        // Cancels the previous toast so a new message replaces it at once instead of queuing
        // behind it.
        if (mActivityToast != null) {
            mActivityToast.cancel();
            mActivityToast = null;
        }

        mActivityToast = android.widget.Toast.makeText(context, text, duration);
        mActivityToast.show();
    }

    protected void stopCameraPreviewStream() {
        // The state is set before the 172 check and stays 185 even when m_WirelessCamera is null.
        m_CamConnectState = 185;
        // The senders are detached only in state 172, the state in which messageHandler attached
        // them. The preview is then stopped either way.
        if (m_BroadcastingState == 172 && m_WirelessCamera != null) {
            m_WirelessCamera.setupVideoSender(null);
            m_WirelessCamera.setupAudioSender(null);
        }

        if (m_WirelessCamera != null) {
            m_WirelessCamera.stopPreview();
        }
    }

    protected void stopBroadcastToServer(final boolean bError) {
        // UI changes are posted to the UI thread because this method is also called from
        // StopBroadcastingAsyncTask in the background.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                turnONOffGpsIndicator(false);
                activateRecordingButton(false);

                m_BroadcastButton.setColorFilter(ContextCompat.getColor(getBaseContext(), R.color.ash_mots));
            }
        });

        // Senders are detached in any broadcasting state, before the broadcaster below is ended
        // and dropped.
        if (m_WirelessCamera != null) {
            m_WirelessCamera.setupVideoSender(null);
            m_WirelessCamera.setupAudioSender(null);
        }
        m_iViewerNum = 0;
        if (m_Broadcaster != null) {
            // tearDown runs only when the broadcaster records no error (gError is 0);
            // endBroadcasting runs either way and the reference is then dropped.
            if (m_Broadcaster.gError == 0) {
                m_Broadcaster.tearDown();
            }
            m_Broadcaster.endBroadcasting();
            m_Broadcaster = null;
        }

        // The server record button image is reset only if server recording was on, by setting or
        // by hand, and the manual flag is cleared with it.
        if (m_bAutoServerRec || m_bServerRec) {
            m_bServerRec = false;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_ServerRecButton.setBackgroundResource(R.drawable.control_rec_small);
                }
            });
        }

        // Back to the starting state, so a later render start takes the fast-start branch rather
        // than the 171 or 172 ones.
        m_BroadcastingState = 170;

        // Camera recording is stopped only if it was started automatically under the auto-record
        // setting and is still on. For example, error -7 passes true and leaves it running, while
        // Cancel and error -5 pass false and stop it.
        if (m_bAutoCameraRec && getCameraRecordStatus() && mIsAutoRecording) {
            // stop auto-recording only when the stop is not caused by a connection error
            if (!bError) {
                mCameraControl.stopRecordAwait();
            }
        }
    }

    /**
     * m_Broadcaster is assigned later on the UI thread, so callers cannot rely on it being set
     * when this returns. m_WirelessCamera must be non-null. A failure is logged, clears
     * m_Broadcaster and closes the progress dialog this call opened.
     */
    protected void startBroadcastToServer(final boolean showProgressDialog) {
        // The dialog's Cancel button runs mCancelBroadcastConnectionListener. The broadcaster is
        // built from the camera's SDP and config, m_Handler and the default preferences, then
        // started.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (showProgressDialog) {
                        showProgressDialog(BaseLiveFragmentActivity.this, "Live Stream", "Connecting.", true, mCancelBroadcastConnectionListener);
                    }

                    m_Broadcaster = new RtpBroadcaster(m_WirelessCamera.getSDP(), m_Handler, PreferenceManager
                            .getDefaultSharedPreferences(BaseLiveFragmentActivity.this));
                    m_Broadcaster.setConfig(m_WirelessCamera.getConfig());
                    m_Broadcaster.beginBroadcasting();
                } catch (Exception e) {
                    Log.e(TAG, Log.getStackTraceString(e));
                    m_Broadcaster = null;
                    if (showProgressDialog) {
                        dismissProgressDialogIfShowing();
                    }
                }
            }
        });
    }

    /**
     * Used for TAG and for the handler's exception logging.
     */
    protected abstract String getLogTag();

    /**
     * Attached to the server record button when activateRecordingButton(true) runs.
     */
    protected abstract View.OnClickListener getOnClickListener();

    public void takeSnapshot() {
        // Asks the camera itself to take a snapshot, unlike takeSnapshotFromStream, which captures
        // a decoded live frame.
        mCameraControl.takeSnap();
    }

    public void takeSnapshotFromStream() {
        // The listener gets the next decoded frame and hands it to a thread-pool task that stores
        // it as JPEG.
        m_WirelessCamera.requestNextFrame(new H264Decoder.FrameListener() {
            @Override
            public void onFrame(Bitmap bitmapFrame) {
                createSnapshotFromBitmap(bitmapFrame);
            }
        });
    }

    protected void showProgressDialog(Context ctx, String title, String message, boolean indeterminate, DialogInterface.OnClickListener listener) {
        // Any existing dialog is closed first, so m_ProgressDialog tracks at most one dialog.
        dismissProgressDialogIfShowing();

        if (mState != STATE.DESTROYED) {
            m_ProgressDialog = new ProgressDialog(ctx);
            m_ProgressDialog.setTitle(title);
            m_ProgressDialog.setMessage(message);

            // With a listener the dialog can only be closed by its Cancel button, which runs the
            // listener; without one, the back key can close it.
            if (listener != null) {
                m_ProgressDialog.setCancelable(false);
                m_ProgressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", listener);
            } else {
                m_ProgressDialog.setCancelable(true);
            }

            m_ProgressDialog.setIndeterminate(indeterminate);
            m_ProgressDialog.show();
        }
    }

    protected void dismissProgressDialogIfShowing() {
        // Uses cancel, and the null check lets this be called when no dialog is up.
        if (m_ProgressDialog != null) {
            m_ProgressDialog.cancel();
            m_ProgressDialog = null;
        }
    }

    private void reConnectStream() {
        // Shows the connecting dialog, marks a retry as running, ends the old broadcast and posts
        // a new one in the background, then starts a countdown of mAutoReconnectInterval ms.
        showProgressDialog(BaseLiveFragmentActivity.this, "Live Stream", "Connecting the live stream.", true, mCancelBroadcastConnectionListener);
        mIsReconnecting = true;

        new ReconnectingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        mReconnectTimer = new CountDownTimer(mAutoReconnectInterval, RECONNECT_CDT_TICK_INTERVAL) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // When the countdown runs out the attempt is reported as failed. If the state is
                // still STRAEMING a new attempt starts, so with the 10000 ms default a retry
                // begins every 10 s until the state changes or Cancel is pressed.
                showToast(BaseLiveFragmentActivity.this, "Reconnection Unsuccessful. ", Toast.LENGTH_LONG);

                mIsReconnecting = false;
                mReconnectTimer = null;
                dismissProgressDialogIfShowing();

                if (mState == STATE.STRAEMING) {
                    reConnectStream();
                }
            }
        };
        mReconnectTimer.start();
    }

    protected void startBatteryLevelQuery() {
        // Cancels any earlier task so only one battery poll is scheduled; the new one first runs
        // after 5 s and then every 2 min.
        if (null != m_QueryBatteryLevelTimerTask) {
            m_QueryBatteryLevelTimerTask.cancel();
        }

        m_QueryBatteryLevelTimerTask = new QueryBatteryLevelTimerTask();
        mTimer.schedule(m_QueryBatteryLevelTimerTask, 5000, 120000);
    }

    /**
     * Stops the battery poll, closes the low-battery dialog and shuts the shared timer. After this
     * mTimer is null, so nothing may be scheduled on it again.
     */
    protected void cleanup() {
        if (null != m_QueryBatteryLevelTimerTask) {
            m_QueryBatteryLevelTimerTask.cancel();
        }

        if (null != m_LowBatteryDialog && m_LowBatteryDialog.isShowing()) {
            m_LowBatteryDialog.dismiss();
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer.purge();
            mTimer = null;
        }
    }

    protected void disconnectFromCamera() {
        if (mCameraControl != null) {
            // Closes the camera control and drops it; later calls do nothing until it is set
            // again.
            mCameraControl.close();
            mCameraControl = null;
        }
    }

    private Dialog createBatteryWarningDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The OK button only closes the dialog.
        builder.setIcon(R.drawable.battery_low)
                .setMessage("Warning: Battery low")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                })
        ;

        return builder.create();
    }

    /**
     * Called on the handler's thread for each message after messageHandler, unless the state is
     * DESTROYED.
     */
    protected abstract void onMessage(Message msg);
    private void messageHandler(Message msg) {
        switch (msg.what) {
            case 100: { // start rendering
                if (m_bFirstConn) {
                    // On the first connection m_Renderer must be set; its video renderer gets the
                    // handler, the view and the view size.
                    m_VideoRenderer = m_Renderer.getVideoRenderer();
                    if (null != m_VideoRenderer) {
                        m_VideoRenderer.setup(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                    }
                    dismissProgressDialogIfShowing();
                }

                // 171 starts the broadcast with a progress dialog. 172 rewires the camera
                // senders to the existing broadcaster's streams, so m_Broadcaster must be non-null
                // in that state. Otherwise, fast start clicks the broadcast button.
                if (m_BroadcastingState == 171) {
                    startBroadcastToServer(true);
                } else if (m_BroadcastingState == 172) {
                    if (m_WirelessCamera != null) {
                        m_WirelessCamera.setupVideoSender(m_Broadcaster.getVideoStream());
                        m_WirelessCamera.setupAudioSender(m_Broadcaster.getAudioStream());
                    }
                } else if (m_bFastStart) {
                    m_BroadcastButton.performClick();
                }

                // After a reconnect with a Novatek camera, the recording time is requested 1 s
                // later on the timer thread.
                if (m_iReconnectTrial > 0 && mCameraControl instanceof NovatekControl) {
                    mTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            mCameraControl.getMovieRecordingTime();
                        }
                    }, 1000);
                }

                m_CamConnectState = 184;

                // Battery polling restarts on each render start, first after 2 s and then every 2
                // min, replacing any earlier task.
                if (null != m_QueryBatteryLevelTimerTask) {
                    m_QueryBatteryLevelTimerTask.cancel();
                }

                m_QueryBatteryLevelTimerTask = new QueryBatteryLevelTimerTask();
                mTimer.schedule(m_QueryBatteryLevelTimerTask, 2000, 120000);
                break;
            }
            case 31: { // broadcast error
                // Read from the message bundle; a missing key gives 0, which falls to the default
                // branch and does nothing.
                final int error_code = msg.getData().getInt("BroadcastError");

                switch (error_code) {
                    case -2: // connection failed
                    case -3: // connection lost
                        // The broadcast stops with bError true, so an automatic camera recording
                        // is kept; a retry follows only while STRAEMING.
                        stopBroadcastToServer(true);
                        if (mState == STATE.STRAEMING) {
                            if (mAutoReconnectInterval > 0) {
                                if (!mIsReconnecting) {
                                    reConnectStream();
                                } else {
                                    // a reconnect is already running
                                }
                            } else {
                                // With a zero interval, the stop task runs stopBroadcastToServer
                                // once more and then shows the end toast.
                                new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                            }
                        }
                        break;
                    case -5: // authentication failed
                        dismissProgressDialogIfShowing();
                        showToast(this, "Authentication failed. Please check your username and password.", Toast.LENGTH_LONG);
                        // Authentication failure stops with bError false, so an automatic camera
                        // recording is stopped too.
                        new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, false);
                        break;
                    case -7: // server connect failure
                        dismissProgressDialogIfShowing();
                        showToast(this, "Failed to connect to server. Please check your account/server settings", Toast.LENGTH_LONG);
                        // Server connect failure passes true, leaving any automatic camera
                        // recording running.
                        new StopBroadcastingAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, true);
                        break;
                    default:
                        break;
                }
                break;
            }
            case 906: { // camera battery low
                showToast(getBaseContext(), "Camera battery low. ", Toast.LENGTH_LONG);
                // Each low-battery message builds a new dialog and keeps only the latest in
                // m_LowBatteryDialog, which cleanup closes.
                m_LowBatteryDialog = createBatteryWarningDialog();
                m_LowBatteryDialog.show();
                break;
            }
            default:
                break;
        }
    }


    /**
     * Compresses a frame to JPEG at quality 100 in the background and stores it. While the state
     * is 172 and a JPEG sender exists, it also sends the image. The thumbnail is decoded from the
     * manager's entry at index 0.
     */
    private class CreateSnapshotFromBitmapAsyncTask extends AsyncTaskSafe<Bitmap, Void, Boolean> {
        @Override
        protected void onPostExecuteSafe(Boolean result) {
            // doInBackgroundSafe returns only true, so once it finishes the count goes up by one
            // and a thumbnail is added.
            if (result) {
                m_iSnapshotNum++;
                byte[] img = m_SnapshotManager.getSnapshot(0);
                Bitmap thumbnail = BitmapFactory.decodeByteArray(img, 0, img.length);
                m_ImageAdapter.addThumbnail(thumbnail);
            }
        }

        @Override
        protected Boolean doInBackgroundSafe(Bitmap... params) {

            ByteArrayOutputStream jpeg_ostream = new ByteArrayOutputStream();
            // Quality 100 keeps the most detail at the largest file size.
            params[0].compress(Bitmap.CompressFormat.JPEG, 100, jpeg_ostream);
            byte jpeg_img[] = jpeg_ostream.toByteArray();

            m_SnapshotManager.addSnapshot(jpeg_img);

            if (m_BroadcastingState == 172 && m_JpegSender != null) {
                m_JpegSender.sendImage(jpeg_img);
            }

            return true;
        }
    }

    private class StopBroadcastingAsyncTask extends AsyncTaskSafe<Boolean, Void, Boolean> {
        @Override
        protected void onPostExecuteSafe(Boolean result) {
            showToast(BaseLiveFragmentActivity.this, "End broadcasting", Toast.LENGTH_SHORT);
        }

        /**
         * params[0] is passed on as bError, and the end toast shows after the stop returns.
         */
        protected Boolean doInBackgroundSafe(Boolean... params) {
            dismissProgressDialogIfShowing();
            stopBroadcastToServer(params[0]);
            return true;
        }
    }
    /**
     * Queries the camera battery level.
     */
    private class QueryBatteryLevelTimerTask extends TimerTask {
        @Override
        public void run() {
            // Runs on the Timer's thread and uses whatever mCameraControl holds at that moment.
            mCameraControl.getBatteryLevel();
        }
    }

    /**
     * Ends the old broadcaster and posts a new start. 171 is written after the start is posted,
     * and on the next render start messageHandler treats 171 as a request to start the broadcast.
     */
    private class ReconnectingAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackgroundSafe(Void... params) {
            {
                // Viewer count and state are reset before the new start is posted, so the posted
                // start runs with the old broadcaster already ended.
                m_iViewerNum = 0;
                if (m_Broadcaster != null) {
                    m_Broadcaster.endBroadcasting();
                    m_Broadcaster = null;
                }
                m_BroadcastingState = 170;
                startBroadcastToServer(false);
                m_BroadcastingState = 171;
            }

            return true;
        }

    }

}
