/*
 * Plays a live camera stream whose server IP and stream path arrive as Intent extras, drawing
 * video into a SurfaceView sized to a 16:9 area. onStart builds and starts the renderer and then
 * opens the camera connection. onStop and onDestroy stop the camera, release the renderer and
 * reset the connection fields. The camera and renderers report back through one Handler, whose
 * message codes move an integer state field: 183 on start, 184 on message 100, 185 on
 * stopLiveStream and 180 on teardown. Video setup waits for message 100 and audio decoding waits
 * for message 101.
 */
package com.elvenia.mobileapp.wirelesscam.Matrix;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.widget.Toolbar;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.widget.Toast;

import com.elvenia.mobileapp.lib.codec.AACDecoder;
import com.elvenia.mobileapp.lib.externalcam.WirelessCamera;
import com.elvenia.mobileapp.lib.renderer.IAudioRenderer;
import com.elvenia.mobileapp.lib.renderer.IRenderer;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.renderer.mViewRenderer;

public class RtspPlayerActivity extends AppCompatActivity {
    static {
        // Runs once when the class loads, before any instance exists, so vector drawables
        // referenced from resources work in every instance.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);
    }

    private static final String TAG = RtspPlayerActivity.class.getName();

    /**
     * Both stay 0 until the first layout pass reports a nonzero root width; the layout listener
     * and message 100 both read them.
     */
    private int m_ViewWidth = 0;
    private int m_ViewHeight = 0;
    private SurfaceView m_RenderView = null;
    IRenderer m_Renderer;
    IVideoRenderer m_VideoRenderer;
    IAudioRenderer m_AudioRenderer;

    public static String EXTRA_SERVER_IP = "SERVER_IP";
    public static String EXTRA_STREAM_PATH  = "STREAM_PATH";

    /**
     * If the Intent lacks an extra, getStringExtra returns null and replaces these empty defaults.
     */
    private String mServerIP    = "";
    private String mStreamPath = "";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registers the layout listener before the extras are read; the sizes it computes are
        // needed only once the stream connects.
        initLayout();

        Intent intent = getIntent();
        if (intent != null) {
            mServerIP     = intent.getStringExtra(EXTRA_SERVER_IP );
            mStreamPath  = intent.getStringExtra(EXTRA_STREAM_PATH );

        }
    }

    public void initLayout() {
        setContentView(com.elvenia.mobileapp.R.layout.wifilive_fragment);

        Toolbar toolbar = (Toolbar) findViewById(com.elvenia.mobileapp.R.id.toolbar_top);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP
                | ActionBar.DISPLAY_SHOW_HOME);

        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle("Body Worn Camera");

        m_RenderView = (SurfaceView) findViewById(com.elvenia.mobileapp.R.id.CamView);

        ViewTreeObserver vto = findViewById(android.R.id.content).getRootView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                m_ViewWidth = findViewById(android.R.id.content).getRootView().getWidth();
                if (m_ViewWidth > 0) {
                    // Keep a 16:9 preview area
                    m_ViewHeight = m_ViewWidth * 9 / 16;
                    m_RenderView.getLayoutParams().height = m_ViewHeight;
                    m_RenderView.getLayoutParams().width = m_ViewWidth;
                    // Removing the listener makes the resize happen once; otherwise every later
                    // layout pass would reset the view's size.
                    findViewById(android.R.id.content).getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    // Covers the case where message 100 arrived before layout, so the video
                    // renderer first got the zero sizes and is now given the real ones.
                    if (m_CamConnectState == 184 &&
                            m_VideoRenderer != null) {
                        m_VideoRenderer.setParamVideoFormat(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                    }
                }
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();

        // prepareForPreview runs on every onStart, and stopPreview runs on every onStop.
        prepareForPreview();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Dismisses the dialog before teardown and drops the reference so it is not reused after
        // the activity stops.
        if (m_ProgressDialog != null && m_ProgressDialog.isShowing()) {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }

        stopPreview();
    }

    @Override
    public void onDestroy() {
        stopPreview();

        super.onDestroy();
    }

    private void prepareForPreview() {
        // Fetched again on every start, because stopPreview releases the renderer and nulls these
        // references.
        m_Renderer = mViewRenderer.getInstance();

        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this);


        m_Renderer.initialize(true, true, false);

        m_Renderer.setParamAudioVideoSyncEnabled(false);

        m_VideoRenderer = m_Renderer.getVideoRenderer();
        m_AudioRenderer = m_Renderer.getAudioRenderer();

        // The renderer is playing before startLiveStream, so the renderers exist when the camera's
        // messages 100 and 101 reach the handler.
        m_Renderer.play();

        startLiveStream();
    }

    private void stopPreview() {
        // Stops the camera first, then pauses, flushes and releases the renderer in that order.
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

        // Resetting the state to 180 and the first-connection flag makes the next onStart run
        // video setup again on message 100.
        m_CamConnectState = 180;
        m_bFirstConn = true;
    }

    /////////////////////////////////////////////////////////////////////////////////
    // Start live stream ...
    //
    private int m_CamConnectState = 180;
    private ProgressDialog m_ProgressDialog = null;
    private WirelessCamera m_WirelessCamera = null;
    private boolean m_bFirstConn = true;
    private int m_iReconnectTrial = 0;

    public void startLiveStream() {
        // Set before the camera is built, so a failure message during connect stops the stream
        // instead of finishing the activity.
        m_CamConnectState = 183;

        SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(this);

        boolean bLiveStreamEnabled = true;


        m_WirelessCamera = new WirelessCamera(mServerIP, mStreamPath, defaultPref, bLiveStreamEnabled, true);
        // The handler is attached before startLiveConnect so messages produced while connecting
        // reach m_Handler.
        m_WirelessCamera.setHandler(m_Handler);
        m_WirelessCamera.startLiveConnect();
    }


    public void stopLiveStream() {
        // With the state at 185, later failure codes -4, -2 and 500 fall to the default branch, so
        // the stream is not stopped twice.
        m_CamConnectState = 185;

        if (m_WirelessCamera != null) {
            m_WirelessCamera.stopPreview();
        }
    }

    /**
     * The no-argument Handler binds to the Looper of the thread building the activity, so
     * handleMessage runs there and can touch views, the dialog and these fields.
     */
    private final Handler m_Handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 110:
                    String wifiCamVersion = msg.getData().getString("version");
                    SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    editor.putString("wificam_version_pref", wifiCamVersion);
                    // commit writes the version synchronously before the next message is handled.
                    editor.commit();
                    break;

                case -4:
                case -2:
                case 500:
                    // The failure response depends on the state, e.g. a failure after message 100
                    // finds 184, calls stopLiveStream and leaves 185.
                    switch (m_CamConnectState) {
                        case 180:
                        case 181:
                            finish();
                            break;

                        case 183:
                        case 184:
                            stopLiveStream();
                            break;

                        default:
                            break;
                    }
                    break;

                case 904:
                case 905:
                    // Both codes show the toast and close the activity, whatever the state is.
                    Toast.makeText(getBaseContext(), "Camera is offline. ", Toast.LENGTH_LONG).show();
                    finish();
                    break;

                case 902:
                    break;

                case 903:
                    break;


                case 133:
                    int iMaxRecTime = msg.getData().getInt("MaxRecTime", 0);
                    // Whole minutes by integer division, e.g. 150 seconds shows 2 and a missing
                    // value shows 0.
                    Toast.makeText(getBaseContext(), "Camera can record further "+(iMaxRecTime/60)+" minutes.", Toast.LENGTH_LONG).show();
                    break;

                case 100:
                    // Video setup runs only until message 101 clears the flag, so a later message
                    // 100 just resets the counter and the state.
                    if (m_bFirstConn) {
                        m_VideoRenderer = m_Renderer.getVideoRenderer();
                        m_VideoRenderer.setup(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                        if (m_ProgressDialog != null) {
                            m_ProgressDialog.cancel();
                            m_ProgressDialog = null;
                        }
                    }
                    m_iReconnectTrial = 0;

                    m_CamConnectState = 184;
                    break;

                case 101:
                    // The audio renderer parameter should be set before
                    // AACDecoder thread, which queries the values during
                    // setup and playback.
                    if (m_AudioRenderer != null) {
                        // Fixed at 8000 Hz, mono, 16-bit PCM.
                        m_AudioRenderer.setParamAudioFormat(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                    }

                    // Marks the first connection as done, so later message 100s skip video setup
                    // until stopPreview restores the flag.
                    m_bFirstConn = false;

                    AACDecoder audioThread = AACDecoder.getInstance();
                    if (m_AudioRenderer != null) {
                        // Passes the audio renderer when one exists; otherwise the decoder is set
                        // up with the handler alone.
                        audioThread.setup(m_Handler, m_AudioRenderer);
                    } else {
                        audioThread.setup(m_Handler);
                    }
                    break;

                default:
                    break;
            }
        }
    };
}
