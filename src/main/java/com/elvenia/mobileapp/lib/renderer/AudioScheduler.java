package com.elvenia.mobileapp.lib.renderer;

import com.elvenia.mobileapp.lib.data.IMediaBuffer;

/**
 * Routes each audio buffer in one of three ways: straight to the sink, into a media clock request,
 * or dropped. The choice is made against the last clock time the clock reported.
 */
class AudioScheduler implements IClockClient
{
	private static final boolean DEBUG = false;

	/*
	 * The scheduling is done in a range. And the scaling is not yet handled.
	 * See the scheduleAudioFrame() method and look how scheduling is done.
	 */
	private static final long SCHEDULING_THRESHOLD = 100000000L;
	/**
	 * Scheduled buffers are released 100 ms before their timestamp.
	 */
	private static final long MEDIA_TIME_REQUEST_OFFSET = 100000000L;
	private static final long DROP_THRESHOLD = 100000000L;
	private static final long MEDIA_TIME_UPDATE_INTERVAL = 1000000000L;

	private static final String LOG_TAG = AudioScheduler.class.getSimpleName();

	private enum ACTION
	{
		SCHEDULE, DROP, FORWARD
	};

	public enum MODE
	{
		SCHEDULER, FORWARD
	};

	private long streamOffset;

	/**
	 * Just record the time of the last media time update received.
	 */
	private long lastReportedClockTime = -1;
	private final IMediaClock mediaClock;
	private final AudioSink audioSink;

	MODE	mode	= MODE.SCHEDULER;

	AudioScheduler(final AudioSink audioSink, final IMediaClock mediaClock)
	{
		this.audioSink = audioSink;
		this.mediaClock = mediaClock;

		// Registering makes the clock call onMediaTimeUpdateInterval, which is the only source of
		// lastReportedClockTime.
		this.mediaClock.registerMediaClockClient(this);
		this.mediaClock.setMediaClockUpdateInterval(MEDIA_TIME_UPDATE_INTERVAL);
		streamOffset = 0;
	}

	@Override
	public void onRequestedMediaTime(final MediaClock.MediaTimeRequest mediaTimeRequest)
	{
		// This is the buffer that was attached in the SCHEDULE case.
		final IMediaBuffer buffer = (IMediaBuffer) mediaTimeRequest
				.getClientData();
		audioSink.enqueueMediaBuffer(buffer);
	}

	@Override
	public void onFlush(final MediaClock.MediaTimeRequest mediaTimeRequest)
	{}

	@Override
	public void onMediaTimeUpdateInterval(long currentMediaTime)
	{
		lastReportedClockTime = currentMediaTime;
	}

	public void setAudioSchedulerMode(final MODE mode)
	{
		this.mode = mode;
	}

	public void setStreamOffset(final long startPTS)
	{
		this.streamOffset = startPTS;
	}

	/**
	 * Example with the clock at 5.0e9 and offset 0: a timestamp of 4.8e9 is dropped, 5.05e9 is
	 * forwarded and 5.2e9 is scheduled. While the clock is at or below 100 ms, nothing is dropped.
	 */
	private ACTION decideAction(final IMediaBuffer mediaBuffer)
	{
		ACTION action = ACTION.SCHEDULE;

		if (lastReportedClockTime == -1)
		{
			/*
			 * This indicates that this is the first buffer getting passed in.
			 * So it should immediately be forwarded to the audio sink.
			 */
			action = ACTION.FORWARD;
		}
		/*
		 * The PTS is too old lets drop it.
		 */
		else if (lastReportedClockTime > DROP_THRESHOLD
				&& (lastReportedClockTime - DROP_THRESHOLD) > (mediaBuffer
						.getTimestamp() + streamOffset))
		{
			action = ACTION.DROP;

		}
		/*
		 * The PTS is closer to the current time just forward it to the sink.
		 */
		else if ((lastReportedClockTime + SCHEDULING_THRESHOLD) > (mediaBuffer
				.getTimestamp() + streamOffset))
		{
			action = ACTION.FORWARD;
		}

		return action;
	}

	public void scheduleAudioFrame(final IMediaBuffer mediaBuffer)
	{
		ACTION action = ACTION.FORWARD;

		// FORWARD mode skips the decision and sends every buffer straight to the sink.
		if (mode == MODE.SCHEDULER)
		{
			action = decideAction(mediaBuffer);
		}

		switch (action)
		{
			case SCHEDULE:
			{
				final MediaClock.MediaTimeRequest mediaTimeRequest = new MediaClock.MediaTimeRequest(
						this, mediaBuffer, mediaBuffer.getTimestamp(),
						MEDIA_TIME_REQUEST_OFFSET);

				mediaClock.registerMediaTimeRequest(mediaTimeRequest);
			}
			break;

			case DROP:
			{
				// Frames that are too old are dropped.
			}
			break;

			case FORWARD:
			{
				if (audioSink != null)
				{
					audioSink.enqueueMediaBuffer(mediaBuffer);
				}
			}
			break;

			default:
			{
			}
			break;

		}
	}
}
