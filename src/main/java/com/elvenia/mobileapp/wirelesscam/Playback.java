/*
 * Plays one video from the "FilePath" intent extra in a VideoView with standard media controls.
 * onCreate starts playback and shows a cancellable buffering dialog. onInfo dismisses that dialog
 * when the first video frame is rendered, and onStop dismisses it if playback never got that far.
 * Turning to landscape hides the action bar and goes full screen, and turning back to portrait
 * restores both.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elvenia.mobileapp.R;

public class Playback extends Activity implements MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener {

    VideoView m_VideoView;
    private ProgressDialog m_ProgressDialog = null;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String sVedioFilePath = intent.getStringExtra("FilePath");
        setContentView(R.layout.playback);

        m_VideoView = (VideoView) findViewById(R.id.VideoPlayback);

        MediaController mc = new MediaController(this);
        m_VideoView.setMediaController(mc);
        m_VideoView.setVideoURI(Uri.parse(sVedioFilePath));
        m_VideoView.requestFocus();
        m_VideoView.setOnPreparedListener(this);
        m_VideoView.setOnInfoListener(this);
        m_VideoView.setOnErrorListener(this);

        // start() is called before the player is prepared; VideoView holds the request and begins
        // once preparation finishes, which is why the buffering dialog follows.
        m_VideoView.start();

        m_ProgressDialog = ProgressDialog.show(Playback.this, "", "Buffering data ...", true);

        m_ProgressDialog.setCancelable(true);

    }

    @Override
    public void onStop()
    {
        // The dialog may still be up if playback never reached its first frame, so it is closed
        // here before the activity stops.
        if (m_ProgressDialog != null)
        {
            if(m_ProgressDialog.isShowing()){
                m_ProgressDialog.dismiss();
            }

        }
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            android.app.ActionBar actionBar = getActionBar();
            actionBar.hide();
            // Remove notification bar
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
        {
            android.app.ActionBar actionBar = getActionBar();
            actionBar.show();
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
    }

    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra)
    {
        // Only the first-frame event matters; every other info code is ignored.
        if (what == mp.MEDIA_INFO_VIDEO_RENDERING_START)
        {
            if (m_ProgressDialog != null)
            {
                if(m_ProgressDialog.isShowing()){
                    m_ProgressDialog.dismiss();
                }
            }

        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning false leaves VideoView to handle the error in its default way.
        return false;
    }

}
