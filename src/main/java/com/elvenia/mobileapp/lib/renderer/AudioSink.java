/*
 * Plays audio frames through an Android AudioTrack on its own thread and serves as reference clock
 * provider, since each written frame reports its timestamp through registerMediaTime.
 * enqueueMediaBuffer wakes run, which drains the queue while the sink state is 1 and then waits.
 * setupAudioRender creates the track before frames are written, and setting state 0 stops the
 * thread, drops the shared instance and releases the track.
 */
package com.elvenia.mobileapp.lib.renderer;

import android.media.AudioManager;
import android.media.AudioTrack;

import com.elvenia.mobileapp.lib.data.AudioFrame;

class AudioSink extends AbstractSink {

  private static final boolean DEBUG = false;

  private static final String LOG_TAG = AudioSink.class.getSimpleName();

  private static final int AUDIO_BUFFER_QUEUE_LEN = 20;
  /**
   * Created lazily by getInstance and set to null by onThreadStateInactive, so the next
   * getInstance call builds a new sink.
   */
  private static AudioSink audioSink;

  private AudioTrack audioTrack;

  private final Object trackLock = new Object();

  private long m_lPlaybackOffset;

  private AudioSink() {
    audioTrack = null;
    setMediaBufferQueueSize(AUDIO_BUFFER_QUEUE_LEN);
    setName(AudioSink.class.getName());
  }

  public static AudioSink getInstance() {
    if (audioSink == null) {
      audioSink = new AudioSink();
    }
    return audioSink;
  }

  private void releaseAudioSink() {
    synchronized (trackLock) {
      if (audioTrack != null) {
        audioTrack.pause();
        audioTrack.flush();
        audioTrack.release();
        audioTrack = null;
      }
    }
  }

  public void setupAudioRender(int samplingFreq, int channelConfig,
      int audioFormat) {
    if (audioTrack != null) {
      audioTrack.pause();
      audioTrack.flush();
      audioTrack.release();
      audioTrack = null;
    }

    final int minBufferSize = AudioTrack.getMinBufferSize(samplingFreq,
        channelConfig, audioFormat);

    // The track buffer is twice the platform minimum for these parameters.
    audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, samplingFreq,
        channelConfig, audioFormat, minBufferSize * 2, AudioTrack.MODE_STREAM);
    audioTrack.setAuxEffectSendLevel(1.0f);
    audioTrack.play();
  }

  @Override
  protected void onThreadStateActivate() {
  }

  @Override
  protected void onThreadStateInactive() {
    try {
      // The interrupt breaks run out of wait so it rechecks the state and exits.
      interrupt();
    } catch (Exception e) {
    } finally {
      audioSink = null;
      releaseAudioSink();
    }
  }

  public void injectOnetimeAudioPlaybackOffset(long timeInNanoSeconds) {
    m_lPlaybackOffset = timeInNanoSeconds;
  }

  public void run() {
    // 1 = active sink state
    while (getSinkState() == 1) {
      AudioFrame buffer = null;
      while ((buffer = (AudioFrame) dequeueMediaBuffer()) != null) {
        synchronized (trackLock) {
          if (audioTrack == null) break;
          audioTrack.write(buffer.getData(), buffer.getOffset(),
              buffer.getAvailable());
        }
        registerMediaTime(buffer.getTimestamp());
      }

      synchronized (this) {
        try {
          // The state is checked again under the lock that setSinkState holds, so a sink made
          // inactive after the drain does not wait.
          if (getSinkState() == 1) wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
      }
    }
  }
}
