/*
 * Singleton facade that ties optional audio and video sinks to a shared MediaClock and per-stream
 * schedulers, moving through the states NULL, READY, TO_PLAYING and PLAYING, with PAUSED between
 * them. initialize must come first, because the setters, enqueue methods and offsets dereference
 * the sinks, schedulers and clock it creates. play starts the clock and the sink threads, pause
 * and play toggle the clock scale, and release stops everything and returns to NULL. Frames enter
 * through enqueueAudioBuffer and enqueueVideoBuffer, which shift their timestamps and pass them to
 * a scheduler or straight to a sink.
 */
package com.elvenia.mobileapp.lib.renderer;

import android.os.Handler;
import android.view.SurfaceView;

import com.elvenia.mobileapp.lib.data.AudioFrame;
import com.elvenia.mobileapp.lib.data.BitmapFrame;

public class mViewRenderer implements IAudioRenderer, IRenderer, IVideoRenderer {
    private static final String LOG_TAG = mViewRenderer.class.getSimpleName();
    private static final boolean DEBUG = false;
    private static final boolean DEBUG_STATE = true;
    private static mViewRenderer renderer = null;
    IRenderer.STATE state = IRenderer.STATE.NULL;
    IRenderer.STATE lastState = IRenderer.STATE.UNKOWN;
    boolean enableAudio;
    boolean enableVideo;
    MediaClock mediaClock;
    VideoSink videoSink;
    VideoScheduler videoScheduler;
    AudioSink audioSink;
    AudioScheduler audioScheduler;
    private boolean scheduleAudio;
    /**
     * Added to every frame timestamp on enqueue. 1000000000 ns is one second, so a frame stamped
     * 2.0e9 is handed on as 3.0e9.
     */
    private long pipelineLatency = 1000000000L;
    /**
     * Volatile and set by the unsynchronized block and unBlock, so those calls run even while
     * another thread holds the renderer's lock.
     */
    private volatile boolean blocked = false;

    mViewRenderer() {
    }

    public static mViewRenderer getInstance() {
        if(renderer == null) {
            renderer = new mViewRenderer();
        }

        return renderer;
    }

    public synchronized void setParamAudioVideoSyncEnabled(boolean enable) {
        if(!enable) {
            // Schedulers exist only after initialize, and the audio one only when audio is
            // scheduled, hence the null checks. FORWARD makes each scheduler pass frames through
            // without timing them.
            if(this.videoScheduler != null) {
                this.videoScheduler.setVideoSchedulerMode(VideoScheduler.MODE.FORWARD);
            }

            if(this.audioScheduler != null) {
                this.audioScheduler.setAudioSchedulerMode(AudioScheduler.MODE.FORWARD);
            }
        } else {
            if(this.videoScheduler != null) {
                this.videoScheduler.setVideoSchedulerMode(VideoScheduler.MODE.SCHEDULER);
            }

            if(this.audioScheduler != null) {
                this.audioScheduler.setAudioSchedulerMode(AudioScheduler.MODE.SCHEDULER);
            }
        }

    }

    public synchronized void setParamVideoFormat(Handler handler, SurfaceView view, int width, int height) {
        this.videoSink.setup(view, width, height);
    }

    public synchronized void setConfigVideoOffset(long nsOffset) {
        // The offset goes both to the clock for this client and to the scheduler, whose
        // comparisons use timestamp plus streamOffset.
        this.mediaClock.setOffset(this.videoScheduler, nsOffset);
        this.videoScheduler.setStreamOffset(nsOffset);
    }

    public synchronized void setConfigAudioOffset(long nsOffset) {
        // audioScheduler is created only when audio is enabled and not master, so otherwise the
        // offset is ignored.
        if(this.enableAudio && this.scheduleAudio) {
            this.mediaClock.setOffset(this.audioScheduler, nsOffset);
            this.audioScheduler.setStreamOffset(nsOffset);
        }

    }

    public synchronized boolean initialize(boolean enableAudio, boolean enableVideo, boolean masterAudio) {
        this.enableAudio = enableAudio;
        this.enableVideo = enableVideo;
        // With masterAudio true, audio frames bypass any scheduler and go directly to the
        // AudioSink.
        this.scheduleAudio = !masterAudio;
        this.blocked = false;
        // Sinks and the clock are built only from NULL. Calling again in any other state just
        // overwrites the flags, and the method always returns false.
        if(this.state == IRenderer.STATE.NULL) {
            if(enableAudio) {
                this.audioSink = AudioSink.getInstance();
            }

            if(enableVideo) {
                this.videoSink = VideoSink.getInstance();
            }

            this.initializeClock();
            this.state = IRenderer.STATE.READY;
        }

        return false;
    }

    public synchronized boolean play() {
        switch(this.state) {
            case READY:
                this.state = IRenderer.STATE.TO_PLAYING;
                if(this.enableVideo) {
                    // The audio sink serves as the clock reference when audio is on; otherwise the
                    // video sink does, matching the reference modes set in initializeClock.
                    if(this.enableAudio) {
                        this.mediaClock.startClock(this.audioSink);
                    } else {
                        this.mediaClock.startClock(this.videoSink);
                    }

                    this.videoSink.setSinkState(1);
                    if(this.videoSink.isAlive()) {
                        try {
                            this.videoSink.wait();
                        } catch (Exception e) {
                            ;
                        }
                    } else {
                        this.videoSink.start();
                    }
                }

                if(this.enableAudio) {
                    this.audioSink.setSinkState(1);
                    this.audioSink.start();
                }
                break;
            case PAUSED:
                // Resuming restores the state saved by pause and sets the clock scale back to 1.
                this.state = this.lastState;
                this.lastState = IRenderer.STATE.PAUSED;
                this.mediaClock.setClockScale(1);
        }

        return false;
    }

    public synchronized boolean pause() {
        switch(this.state) {
            case TO_PLAYING:
            case PLAYING:
                // lastState keeps TO_PLAYING or PLAYING for play to restore, and scale 0 pairs
                // with play's scale 1. Every state returns true.
                this.lastState = this.state;
                this.mediaClock.setClockScale(0);
                this.state = IRenderer.STATE.PAUSED;
            default:
                return true;
        }
    }

    public synchronized boolean flush() {
        return this.mediaClock == null?true:this.mediaClock.flushClock();
    }

    public synchronized boolean release() {
        // Cases fall through. Active states first set the sinks to state 0, then the READY code
        // drops every reference and returns to NULL, so a later initialize rebuilds from scratch.
        switch(this.state) {
            case TO_PLAYING:
            case PAUSED:
            case PLAYING:
                if(this.enableAudio) {
                    this.audioSink.setSinkState(0);
                }

                if(this.enableVideo) {
                    if(this.videoSink != null) {
                        this.videoSink.setSinkState(0);
                    }

                    // The clock is stopped here only when video was enabled.
                    this.mediaClock.stopClock();
                }

                this.state = IRenderer.STATE.READY;
                this.printState();
            case READY:
                this.videoSink = null;
                this.audioSink = null;
                this.videoScheduler = null;
                this.audioScheduler = null;
                this.mediaClock = null;
                this.state = IRenderer.STATE.NULL;
                this.enableAudio = false;
                this.enableVideo = false;
                this.printState();
            case NULL:
                this.printState();
            default:
                return true;
        }
    }

    public synchronized IAudioRenderer getAudioRenderer() {
        return this.enableAudio?this:null;
    }

    public synchronized IVideoRenderer getVideoRenderer() {
        return this.enableVideo?this:null;
    }

    public synchronized void setParamAudioFormat(int sampleRateInHz, int channelConfig, int audioFormat) {
        if(this.enableAudio) {
            this.audioSink.setupAudioRender(sampleRateInHz, channelConfig, audioFormat);
        }

    }

    public synchronized boolean enqueueAudioBuffer(AudioFrame buffer) {
        boolean ret = false;
        if(!this.blocked) {
            if(this.enableAudio) {
                // The first accepted audio buffer completes the TO_PLAYING transition; video does
                // this only when there is no audio.
                if(this.state == IRenderer.STATE.TO_PLAYING) {
                    this.state = IRenderer.STATE.PLAYING;
                    this.printState();
                }

                // The caller's frame is changed in place. The method returns false when blocked or
                // when audio is disabled.
                buffer.setTimestamp(buffer.getTimestamp() + this.pipelineLatency);
                if(this.scheduleAudio) {
                    this.audioScheduler.scheduleAudioFrame(buffer);
                } else {
                    this.audioSink.enqueueMediaBuffer(buffer);
                }

                ret = true;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    public synchronized boolean enqueueVideoBuffer(BitmapFrame buffer) {
        boolean ret = false;
        if(!this.blocked) {
            if(this.enableVideo) {
                if(this.state == IRenderer.STATE.TO_PLAYING && !this.enableAudio) {
                    this.state = IRenderer.STATE.PLAYING;
                    this.printState();
                }

                buffer.setTimestamp(buffer.getTimestamp() + this.pipelineLatency);
                if(this.videoScheduler != null) {
                    this.videoScheduler.scheduleVideoFrame(buffer);
                }

                ret = true;
            }
        } else {
            ret = false;
        }

        return ret;
    }

    public void setup(Handler handler, SurfaceView view, int width, int height) {
        this.videoSink.setup(view, width, height);
    }

    void printState() {
        StringBuilder buffStr = (new StringBuilder("State = ")).append(this.state.name());
    }

    public boolean block() {
        this.blocked = true;
        return true;
    }

    public boolean unBlock() {
        this.blocked = false;
        return true;
    }

    public synchronized boolean reset() {
        // initializeClock also creates new schedulers in SCHEDULER mode with a zero stream offset,
        // so earlier offsets and sync settings must be applied again after reset.
        this.mediaClock.stopClock();
        this.mediaClock = null;
        this.initializeClock();
        if(this.enableAudio) {
            this.mediaClock.startClock(this.audioSink);
        } else {
            this.mediaClock.startClock(this.videoSink);
        }

        return false;
    }

    public boolean isVideoFrameOnTime(long timestamp) {
        // This needs video to have been enabled at initialize; otherwise videoScheduler is null.
        return this.videoScheduler.isVideoFrameOnTime(timestamp);
    }

    // Audio drives the clock when present; otherwise the video sink provides the reference clock.
    private void initializeClock() {
        this.mediaClock = MediaClock.getInstance();
        if(this.enableAudio) {
            this.audioSink.resetCurrentMediaTime();
            if(this.scheduleAudio) {
                this.audioSink.setReferenceClockMode(IReferenceClockProvider.MODE.INITIAL);
                this.audioScheduler = new AudioScheduler(this.audioSink, this.mediaClock);
                this.audioScheduler.setAudioSchedulerMode(AudioScheduler.MODE.SCHEDULER);
            }
        }

        if(this.enableVideo) {
            this.videoSink.resetCurrentMediaTime();
            if(!this.enableAudio) {
                this.videoSink.setReferenceClockMode(IReferenceClockProvider.MODE.INITIAL);
            } else {
                // With audio present, reference mode NONE makes VideoScheduler schedule frames,
                // rather than forward them, until the clock first reports.
                this.videoSink.setReferenceClockMode(IReferenceClockProvider.MODE.NONE);
            }

            this.videoScheduler = new VideoScheduler(this.videoSink, this.mediaClock);
            this.videoScheduler.setVideoSchedulerMode(VideoScheduler.MODE.SCHEDULER);
        }

    }
}
