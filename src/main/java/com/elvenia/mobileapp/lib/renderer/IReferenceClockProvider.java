package com.elvenia.mobileapp.lib.renderer;

/**
 * This is the base interface for the media elements (sinks) which want to be
 * the reference clock providers. Remember in most of the cases, the audio sink
 * would be the reference clock provider.
 */
interface IReferenceClockProvider {

  /**
   * NONE never pushes. INITIAL pushes once, on the first rendered frame. ALWAYS pushes on the
   * first frame, then whenever the rendered time is more than the update interval away from the
   * last push. This matches how AbstractSink.registerMediaTime treats each mode.
   */
  static enum MODE {
    NONE, INITIAL, ALWAYS
  };

  /**
   * This method should be used by the media sink to register an observer of
   * type IReferenceClockObserver so that it can be notified by publishing the
   * latest reference time.
   * 
   * @param clock
   */
  public void registerRefClockObserver(IReferenceClockObserver clock);

  /**
   * This method should be used by the media sink to unregister the observer of
   * type IReferenceClockObserver.
   * 
   * @param clock
   */
  public void unRegisterRefClockObserver(IReferenceClockObserver clock);

  /**
   * This method allows the derived class to call in the notification. Upon
   * calling this method, the reference clock provider should notify all the
   * reference clock observers about the current reference clock.
   */
  public void notifyObservers();

  /**
   * This method returns the current known reference clock time.
   * 
   * @return Current known reference clock time.
   */
  public long getCurrentReferenceTime();

  /**
   * This method specifies the reference clock update interval.
   * 
   * @param nanoSeconds
   *          The maximum possible interval. This value can be used to avoid
   *          any sort of spamming.
   */

  public void setReferenceClockUpdateInterval(long nanoSeconds);

  /**
   * This method specifies the reference clock mode.
   * 
   * @param mode Mode on how to update the reference clock.
   */
  public void setReferenceClockMode(MODE mode);
  
  /**
   * This method returns the reference clock mode.
   * 
   * @return mode Mode on how to update the reference clock.
   */
  public MODE getReferenceClockMode();
}
