package com.elvenia.mobileapp.lib.renderer;

/**
 * This interface is used by the MediaClock to get a refence clock which can be
 * used to sync the media clock time with such reference clock.
 */
interface IReferenceClockObserver {

  /**
   * This method gets called whenever the the Reference Clock Provider want to
   * synchronize the Media Clock with the new reference time.
   * 
   * @param currentReferenceMediaTime
   */
  public void onReferenceMediaTimeUpdate(long currentReferenceMediaTime);
}
