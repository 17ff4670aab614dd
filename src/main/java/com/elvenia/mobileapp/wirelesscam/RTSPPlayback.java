/*
 * Connects to a wireless camera at the IP address from the intent and plays a file from it,
 * drawing video into a 16:9 SurfaceView and playing decoded audio through an AudioTrack. onCreate
 * sets up the layout and starts the connection, and the camera reports back through m_Handler.
 * Message 100 starts the shared rendering thread, and message 101 builds the audio track and hands
 * it to the shared AAC decoder. Connection and layout finish in no fixed order, so m_bCamConnected
 * and the layout listener together make sure the renderer gets the final view size. onDestroy
 * stops the camera, rendering and audio.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.SurfaceView;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;

import com.elvenia.mobileapp.R;
import com.elvenia.mobileapp.lib.Rendering;
import com.elvenia.mobileapp.lib.codec.AACDecoder;
import com.elvenia.mobileapp.lib.externalcam.WirelessCamera;

public class RTSPPlayback extends Activity
{
    private static final String TAG = "RTSPPlayback";

    private WirelessCamera  m_WirelessCamera             = null;
    private SurfaceView     m_RenderView                = null;
    private int             m_ViewWidth                 = 0;
    private int             m_ViewHeight                = 0;
    private String          m_sFilePath                 = null;
    private String          m_sIPAddress                = null;
    private Rendering       m_RenderingThread           = null;

    private AudioTrack      m_AudioTrack                = null;
    private ProgressDialog  m_ProgressDialog            = null;

    /**
     * Set once message 100 has been handled; the layout listener checks it to know the renderer
     * exists and must be given the measured size.
     */
    private boolean m_bCamConnected                     = false;

    private final Handler m_Handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
            case 100: // playback connected
                // The renderer is set up with the view size known at this moment, which is still 0
                // by 0 if no layout pass has run yet; the layout listener repeats setup with the
                // real size.
                m_RenderingThread = Rendering.getInstance();
                m_RenderingThread.setState(1);
                m_RenderingThread.start();
                m_RenderingThread.setup(m_Handler,m_RenderView, m_ViewWidth, m_ViewHeight);
                if (m_ProgressDialog != null)
                {
                    // Clearing the dialog here also lets startConnectToCamera connect again, since
                    // it checks for a null or hidden dialog.
                    m_ProgressDialog.cancel();
                    m_ProgressDialog = null;
                }
                m_bCamConnected = true;
                break;
            case 101: // audio format received
                // Audio is rendered as 8 kHz mono 16-bit PCM.
                setupAudioRender(8000,
                                 AudioFormat.CHANNEL_OUT_MONO,
                                 88100,
                                 AudioFormat.ENCODING_PCM_16BIT);

                AACDecoder audioThread = AACDecoder.getInstance();
                if (m_AudioTrack != null)
                {
                    audioThread.setup(m_Handler, m_AudioTrack);
                }
                else
                {
                    audioThread.setup(m_Handler);
                }
                break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.rtsp_playback);
        initLayout();
        Intent intent = getIntent();
        if (intent != null)
        {
            m_sIPAddress  = intent.getStringExtra("IPAddress");
            m_sFilePath = intent.getStringExtra("PlaybackFilePath");
            startConnectToCamera();
        }

    }

    public void initLayout()
    {
        m_RenderView = (SurfaceView) findViewById(R.id.PlaybackView);
        findViewById(android.R.id.content)
                .getRootView()
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        // Runs after each layout pass until the root view reports a positive
                        // width.
                        m_ViewWidth = findViewById(android.R.id.content).getRootView().getWidth();
                        if (m_ViewWidth > 0)
                        {
                            // Height follows a 16:9 ratio with integer division, e.g. a width of
                            // 1080 gives 1080*9/16 = 607.
                            m_ViewHeight = (m_ViewWidth*9)/16;

                            m_RenderView.getLayoutParams().height = m_ViewHeight;
                            m_RenderView.getLayoutParams().width = m_ViewWidth;

                            // Removed after the first positive width so the size is set only once.
                            findViewById(android.R.id.content).getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(this);

                            if (m_bCamConnected && m_RenderingThread != null) {
                                m_RenderingThread.setup(m_Handler, m_RenderView, m_ViewWidth, m_ViewHeight);
                                m_RenderingThread.pauseRendering(false);
                            }
                        }

                    }
                });
    }

    public void startConnectToCamera()
    {
        //If dialogs is showing, means it is doing connection
        if (m_ProgressDialog == null || m_ProgressDialog.isShowing() == false)
        {
            m_ProgressDialog = ProgressDialog.show(RTSPPlayback.this, "", "", true);
            m_ProgressDialog.setCancelable(true);
            // Each accepted call replaces m_WirelessCamera with a new connection that reports to
            // m_Handler.
            m_WirelessCamera = new WirelessCamera(m_sIPAddress,
                                                  m_sFilePath,
                                                  PreferenceManager.getDefaultSharedPreferences(this));

            m_WirelessCamera.setHandler(m_Handler); // call back message will go back to here
            m_WirelessCamera.startLiveConnect();

        }
    }

    public void setupAudioRender(int sampleRateInHz, int channelConfig, int bufferSizeInBytes, int audioFormat)
    {
        //
        // Stop the audio track
        //
        if (m_AudioTrack != null)
        {
            // A previous track is flushed and released first, so a repeated message 101 replaces
            // it rather than adding a second one.
            m_AudioTrack.flush();
            m_AudioTrack.release();
            m_AudioTrack = null;
        }

        // The buffer is twice the platform minimum for the given rate and channel layout, and the
        // encoding is always 16-bit PCM.
        int minbufferSizeInBytes = AudioTrack.getMinBufferSize(sampleRateInHz, channelConfig,AudioFormat.ENCODING_PCM_16BIT);
        m_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,sampleRateInHz, channelConfig,AudioFormat.ENCODING_PCM_16BIT,
            minbufferSizeInBytes*2,AudioTrack.MODE_STREAM);

        m_AudioTrack.setAuxEffectSendLevel(1.0f);
        m_AudioTrack.play();
    }

    @Override
    protected void onDestroy()
    {
        // Pending handler messages are dropped first so a late 100 or 101 cannot restart rendering
        // or rebuild audio while teardown runs.
        m_Handler.removeCallbacksAndMessages(null);
        if (m_WirelessCamera != null)
        {
            m_WirelessCamera.stopPreview();
            m_WirelessCamera = null;
        }
        if (m_RenderingThread != null)
        {
            // State 0 is the counterpart to the 1 set when message 100 started the renderer.
            m_RenderingThread.setState(0);
            m_RenderingThread = null;
        }
        if (m_ProgressDialog != null)
        {
            m_ProgressDialog.dismiss();
            m_ProgressDialog = null;
        }
        if (m_AudioTrack != null)
        {
            m_AudioTrack.release();
            m_AudioTrack = null;
        }
        super.onDestroy();
    }

}
