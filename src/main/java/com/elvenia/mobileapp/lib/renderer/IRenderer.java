package com.elvenia.mobileapp.lib.renderer;

public interface IRenderer {
  /**
   * Renderer lifecycle states. This is a public enum, so renaming a constant, including UNKOWN as
   * spelled, breaks every caller that uses it.
   */
  public enum STATE {
    UNKOWN, NULL, READY, PAUSED, PLAYING, TO_PLAYING
  }

  /**
   * Pause rendering: Pause both audio and video source
   * 
   * @return
   */
  public boolean pause();

  /**
   * Resume Rendering: Resume both audio and video source
   * 
   * @return
   */
  public boolean play();

  /**
   * Clean up all resource
   * 
   * @return
   */
  public boolean release();

  /**
   * block rendering operation when network issue cause no more buffer to
   * enqueue via data consumer etc.
   * 
   * Note: unlike pause(), block() should leave audio and video renderers play
   * at the same state before calling release().
   * 
   * @return
   */
  public boolean block();

  /**
   * unBlock rendering operation after the network issue gone and the data
   * consumer could start to enqueue the buffer to audio and video render
   * 
   * @return
   */
  public boolean unBlock();

  /**
   * flush internal buffer inside audio video renderer
   * 
   * @return
   */
  public boolean flush();

  /**
   * setup with default renderer
   * 
   * @return
   */
  public boolean initialize(final boolean audioEnabled, final boolean videoEnabled, final boolean masterAudio);

  /**
   * Get Renderer
   * 
   * @return
   */
  public IVideoRenderer getVideoRenderer();

  /**
   * Get Renderer
   * 
   * @return
   */
  public IAudioRenderer getAudioRenderer();

  /**
   * Set audio and video synchronization factor
   * 
   * @param enabled
   */
  public void setParamAudioVideoSyncEnabled(boolean enabled);

  /**
   * Reset all renderer. e.g. renderer States
   * 
   * @return
   */
  public boolean reset();
}
