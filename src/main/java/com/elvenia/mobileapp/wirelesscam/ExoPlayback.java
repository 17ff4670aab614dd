package com.elvenia.mobileapp.wirelesscam;

import android.app.Activity;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.elvenia.mobileapp.R;

/**
 * Plays the camera file given as the intent's data (http://camera/path, progressive MP4 or WAV),
 * streamed as it downloads, on the same player screen as Playback. The callers' extras
 * (content_id, content_type, provider) name a single plain file, so they need nothing more.
 */
public class ExoPlayback extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playback);

		VideoView videoView = (VideoView) findViewById(R.id.VideoPlayback);
		videoView.setMediaController(new MediaController(this));
		videoView.setVideoURI(getIntent().getData());
		videoView.requestFocus();
		videoView.start();
	}
}
