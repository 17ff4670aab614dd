package com.elvenia.mobileapp.lib.renderer;

/**
 * This is the public interface to the MediaClock. Starting the MediaClock is
 * accomplished by invoking the startClock() method.
 */
interface IMediaClock
{

	/**
	 * 
	 * @param referenceClockProvider
	 */
	abstract boolean startClock(final IReferenceClockProvider referenceClockProvider);

	/**
	 * Stop the media clock. The clock scale is set to 0 and all the pending
	 * media time requests are flushed
	 * 
	 */
	abstract boolean stopClock();

	/**
	 * Flush all the media clock region
	 */
	abstract boolean flushClock();

	/**
	 * @param clockClient
	 *            The object has to implement IClockClient interface and they
	 *            will be notified in onMediaTimeUpdateInterval() event fired
	 *            by MediaClock
	 */
	abstract void registerMediaClockClient(final IClockClient clockClient);

	/**
	 * @param clockClient
	 *            client to be removed
	 */
	abstract void unRegisterMediaClockClient(final IClockClient clockClient);

	/**
	 * Set clock scale factor
	 * 
	 * @param scale
	 *            0 = pause, 1 = normal play, <0 = play reverse, else something
	 *            else
	 */
	public void setClockScale(int scale);

	/**
	 * @return clock scale
	 */
	public int getClockScale();

	/**
	 * @param mediaClockUpdateInterval
	 */
	void setMediaClockUpdateInterval(final long mediaClockUpdateInterval);

	/**
	 * Registers a media time request
	 */
	void registerMediaTimeRequest(final MediaClock.MediaTimeRequest mediaTimeRequest);

	/**
	 * This method is called by the reference clock providing client to specify
	 * the base media clock time. It takes effect only while the clock is
	 * waiting for the start time. {@link IClockClient}
	 * 
	 * @param mediaStartTime
	 */
	void reportMediaStreamStartTime(final IClockClient clockClient,
			final long mediaStartTime);

	/**
	 * @param clockClient
	 * @param timestampOffset
	 */
	void setOffset(final IClockClient clockClient, final long timestampOffset);

}
