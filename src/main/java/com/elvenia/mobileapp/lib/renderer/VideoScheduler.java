/*
 * Chooses, for each incoming video frame, between handing it to the VideoSink at once and parking
 * it with the IMediaClock as a MediaTimeRequest. The clock's periodic onMediaTimeUpdateInterval
 * call stores the latest media time, and decideAction compares each frame's timestamp plus
 * streamOffset against it. Parked frames come back through onRequestedMediaTime, which enqueues
 * them on the sink. In FORWARD mode every frame goes straight to the sink.
 */
package com.elvenia.mobileapp.lib.renderer;

import com.elvenia.mobileapp.lib.data.IMediaBuffer;

class VideoScheduler implements IClockClient {
    private static final String LOG_TAG = VideoScheduler.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final long SCHEDULING_THRESHOLD = 100000000L;
    private static final long MEDIA_TIME_UPDATE_INTERVAL = 1000000000L;
    private static final long DROP_THRESHOLD = 100000000L;
    private static final long MEDIA_TIME_REQUEST_OFFSET = 100000000L;
    private final IMediaClock mediaClock;
    private final VideoSink videoSink;
    private long streamOffset;
    private long lastReportedClockTime = -1L;

    MODE mode = MODE.SCHEDULER;

    VideoScheduler(VideoSink videoSink, IMediaClock mediaClock) {
        this.videoSink = videoSink;
        this.mediaClock = mediaClock;
        this.mediaClock.registerMediaClockClient(this);
        this.mediaClock.setMediaClockUpdateInterval(MEDIA_TIME_UPDATE_INTERVAL);
        this.streamOffset = 0L;
    }

    public void onRequestedMediaTime(MediaClock.MediaTimeRequest mediaTimeRequest) {
        IMediaBuffer buffer = (IMediaBuffer) mediaTimeRequest.getClientData();
        this.videoSink.enqueueMediaBuffer(buffer);
    }

    public void onFlush(MediaClock.MediaTimeRequest mediaTimeRequest) {
    }

    public void onMediaTimeUpdateInterval(long currentMediaTime) {
        this.lastReportedClockTime = currentMediaTime;
    }

    public void setVideoSchedulerMode(MODE mode) {
        this.mode = mode;
    }

    public void setStreamOffset(long offset) {
        this.streamOffset = offset;
    }

    public boolean isVideoFrameOnTime(long timestamp) {
        // Times are nanoseconds, so DROP_THRESHOLD is 0.1 s. A frame is on time unless its offset
        // timestamp trails the last clock report by more than that. For example, with the clock at
        // 5.0e9, offset 0 and timestamp 4.85e9, the left side is 4.9e9 > 4.85e9, so the result is
        // false. Before any report the left side is negative.
        return this.lastReportedClockTime - DROP_THRESHOLD <= this.streamOffset + timestamp;
    }

    // Frames that are late or close to the current clock time are forwarded directly; others wait for the clock.
    private VideoScheduler.ACTION decideAction(IMediaBuffer mediaBuffer) {
        ACTION action = ACTION.SCHEDULE;
        // -1 means the clock has not reported yet. In that case only a sink whose reference mode
        // is NONE schedules; any other mode forwards.
        if(this.lastReportedClockTime == -1L) {
            if(this.videoSink.getReferenceClockMode() == IReferenceClockProvider.MODE.NONE) {
                action = ACTION.SCHEDULE;
            } else {
                action = ACTION.FORWARD;
            }
        } else if(this.lastReportedClockTime > DROP_THRESHOLD && this.lastReportedClockTime - DROP_THRESHOLD > mediaBuffer.getTimestamp() + this.streamOffset) {
            action = ACTION.FORWARD;
        } else if(this.lastReportedClockTime + SCHEDULING_THRESHOLD > mediaBuffer.getTimestamp() + this.streamOffset) {
            action = ACTION.FORWARD;
        }

        return action;
    }

    public void scheduleVideoFrame(IMediaBuffer mediaBuffer) {
        ACTION action = ACTION.FORWARD;
        if(this.mode == MODE.SCHEDULER) {
            action = this.decideAction(mediaBuffer);
        }

        switch(action) {
            case SCHEDULE:
                // The frame is attached as client data so onRequestedMediaTime can recover it when
                // the clock answers.
                MediaClock.MediaTimeRequest mediaTimeRequest = new MediaClock.MediaTimeRequest(this, mediaBuffer, mediaBuffer.getTimestamp(), MEDIA_TIME_REQUEST_OFFSET);
                this.mediaClock.registerMediaTimeRequest(mediaTimeRequest);
                break;
            case FORWARD:
                if(this.videoSink != null) {
                    this.videoSink.enqueueMediaBuffer(mediaBuffer);
                }
            case DROP:
        }

    }

    public static enum MODE {
        SCHEDULER,
        FORWARD;
    }

    private static enum ACTION {
        SCHEDULE,
        DROP,
        FORWARD;
    }
}
