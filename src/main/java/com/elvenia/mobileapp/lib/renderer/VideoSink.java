/*
 * Singleton sink thread that draws queued BitmapFrames onto a SurfaceView. Frames arrive through
 * the inherited enqueueMediaBuffer into a queue sized RAW_BUFFER_LEN. run drains that queue,
 * drawing each frame scaled to the rectangle built by setup, recording its timestamp as media time
 * and releasing its buffer. The loop lives only while the sink state is 1. When the thread goes
 * inactive, the static instance is cleared so the next getInstance builds a new sink.
 */
package com.elvenia.mobileapp.lib.renderer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.SurfaceView;
import android.view.TextureView;

import com.elvenia.mobileapp.lib.FunnyFilters;
import com.elvenia.mobileapp.lib.data.BitmapFrame;

class VideoSink extends AbstractSink {
    private static final String LOG_TAG = VideoSink.class.getSimpleName();
    private static final boolean DEBUG = true;
    private static final int RAW_BUFFER_LEN = 5;
    private static final int DEFAULT_SCREEN_WIDTH = 320;
    private static final int DEFAULT_SCREEN_HEIGHT = 240;
    private static VideoSink videoSink = null;
    private SurfaceView surfaceView;
    private int screenWidth;
    private int screenHeight;
    private Rect destRect;

    private VideoSink() {
        this.surfaceView = null;
        this.screenWidth = DEFAULT_SCREEN_WIDTH;
        this.screenHeight = DEFAULT_SCREEN_HEIGHT;
        this.destRect = null;
        this.setMediaBufferQueueSize(RAW_BUFFER_LEN);
        this.setName(VideoSink.class.getName());
    }

    public static VideoSink getInstance() {
        if(videoSink == null) {
            videoSink = new VideoSink();
        }

        return videoSink;
    }

    public void setup(SurfaceView surfaceView, int screenWidth, int screenHeight) {
        this.surfaceView = surfaceView;
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        // The destination covers the whole screen, so drawBitmap scales each frame to screenWidth
        // by screenHeight whatever the bitmap size.
        this.destRect = new Rect(0, 0, this.screenWidth, this.screenHeight);
    }

    public void setup(TextureView textureView, int screenWidth, int screenHeight, FunnyFilters filter) {
        this.screenWidth = screenWidth;
        this.screenHeight = screenHeight;
        this.destRect = new Rect(0, 0, screenWidth, screenHeight);
    }

    protected void onThreadStateActivate() {
    }

    protected void onThreadStateInactive() {
        try {
            this.interrupt();
        } catch (Exception e) {
            ;
        } finally {
            // Clearing the static reference makes getInstance construct a fresh sink instead of
            // returning this stopped one.
            videoSink = null;
        }

    }

    public boolean renderVideoBuffer(BitmapFrame buffer) {
        return false;
    }

    private void renderFrame(BitmapFrame frame) {
        if(this.surfaceView != null) {
            // lockCanvas can return null when the surface is not ready. The frame is then not
            // drawn, but run still records its time and releases it.
            Canvas frameBuffer = this.surfaceView.getHolder().lockCanvas();
            if(frameBuffer != null) {
                Bitmap bitmap = frame.getData();
                if(bitmap != null) {
                    frameBuffer.drawBitmap(bitmap, (Rect)null, this.destRect, (Paint)null);
                }

                // The canvas is posted whenever it was locked, even when the frame had no bitmap,
                // so every lock is paired with an unlock.
                this.surfaceView.getHolder().unlockCanvasAndPost(frameBuffer);
            }
        }
    }

    // Drains the queue, then waits for new buffers while the sink stays active.
    public void run() {
        do {
            // State 1 is the active state set by the renderer's play; any other value ends the
            // thread.
            if(this.getSinkState() != 1) {
                return;
            }

            while(true) {
                BitmapFrame frame = (BitmapFrame)this.dequeueMediaBuffer();
                if(frame == null) {
                    try {
                        synchronized(this) {
                            // The state is checked again under the lock, so a sink deactivated
                            // between the empty dequeue and here does not start waiting.
                            if(this.getSinkState() == 1) {
                                this.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    // After waking or being interrupted, control returns to the outer loop, which
                    // checks the state before draining again.
                    break;
                }

                this.renderFrame(frame);
                this.registerMediaTime(frame.getTimestamp());
                frame.releaseBuffer();
            }
        } while(true);

    }
}
