package com.elvenia.mobileapp.lib.renderer;

/**
 * This provides the callback interface for the media clock client
 */
interface IClockClient
{

	/**
	 * onRequestedMediaTime callback method is invoked when the media clock
	 * reaches the media time specified in the media time request
	 * 
	 * @param mediaTimeRequest
	 */
	public void onRequestedMediaTime(MediaClock.MediaTimeRequest mediaTimeRequest);

	/**
	 * This method gets invoked when the media clock flush is invoked. The
	 * registered clients should take the appropriate action on the media time
	 * request.
	 * 
	 * @param mediaTimeRequest
	 */
	public void onFlush(MediaClock.MediaTimeRequest mediaTimeRequest);

	/**
	 * This method returns the media time at every media clock update interval
	 * after clock start. This is the current media time being played
	 * 
	 * @param currentMediaTime
	 */
	public void onMediaTimeUpdateInterval(final long currentMediaTime);
}
