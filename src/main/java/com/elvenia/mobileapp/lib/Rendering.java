/*
 * Runs one background thread that paces and draws video frames held in a 16-slot ring. A caller
 * hands each frame to newFrameReady, which stores it at the write index and wakes the thread.
 * While the state is 1, run advances the read index toward the write index. It drops frames whose
 * timestamp went backwards or that fall too far behind, sleeps briefly when a frame is early, and
 * draws the rest onto the SurfaceView. The needed order is getInstance, a setup overload,
 * setState(1), then start; setState(0) ends the loop, empties the ring and drops the singleton.
 */
package com.elvenia.mobileapp.lib;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.view.SurfaceView;
import android.view.TextureView;

import com.elvenia.mobileapp.lib.data.BitmapFrame;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class Rendering extends Thread
{
    private Handler m_Handler;

    /**
     * m_DecodedIdx is the next slot to write and m_PrepareRenderingIdx the next slot to draw. Both
     * wrap modulo RAW_BUFFER_LEN, and the ring is empty when they are equal.
     */
    public Vector<BitmapFrame> m_RawVideoFrames = new Vector<>(RAW_BUFFER_LEN);

    private static Rendering sRendering = null;

    private static final String TAG = "Rendering";

    private static final int RAW_BUFFER_LEN = 16;

    private int m_PrepareRenderingIdx = 0;
    private int m_DecodedIdx = 0;


    private SurfaceView m_SurfaceView = null;

    private int m_ScreenWidth = 320,m_ScreenHeight = 240;


    /**
     * Only unsyncedRendering reads this: a frame whose wall-clock gap exceeds its timestamp gap by
     * more than 1500 ms is skipped.
     */
    private static final int MAX_GAP_TIME = 1500;

    /**
     * m_lLastVideoTimestamp is the stream timestamp of the last accepted frame and
     * m_lLastVideoTime the wall-clock ms when it was handled. If either is 0, unsyncedRendering
     * treats the frame as the first one.
     */
    private long m_lLastVideoTimestamp = 0;
    private long m_lLastVideoTime = 0;
    private long m_CurRtcpVideoTS = 0 ;
    private long m_VideoOffsetNTP = 0 ;
    private long m_CurRtcpVideoNTP = 0 ;
    /**
     * Only syncedRendering reads these. m_VideoSyncOffset collects the correction subtracted from
     * the wall-clock gap, and m_bVideoSynced decides which pacing method run calls.
     */
    private long m_VideoLastRtcpTime = 0;
    private long m_VideoSyncOffset = 0;
    private boolean m_bVideoSynced = false;

    private boolean m_bClosingThread = false;

    private Rendering()
    {
        m_lLastVideoTimestamp = 0;
        m_lLastVideoTime = 0;
        m_CurRtcpVideoTS = 0 ;
        m_VideoOffsetNTP = 0 ;
        m_CurRtcpVideoNTP = 0 ;
        m_VideoLastRtcpTime = 0;
        m_VideoSyncOffset = 0;
        m_bVideoSynced = false;

        // setSize pads the vector with 16 null entries so setElementAt can write any index from 0
        // to 15. On an empty vector it would throw ArrayIndexOutOfBoundsException.
        m_RawVideoFrames.setSize(RAW_BUFFER_LEN);
    }

    private final AtomicBoolean started = new AtomicBoolean(false);

    public synchronized void start() {
        // getAndSet lets only the first call reach super.start, because a second Thread.start on
        // the same object throws IllegalThreadStateException.
        if (started.getAndSet(true)) {
            return;
        }
        setName(TAG);
        super.start();
    }


    /**
     * Creates the instance lazily. After setState(0) sets sRendering to null, the next call builds
     * a new object whose started flag is false.
     */
    public static Rendering getInstance()
    {
        if(sRendering == null)
            sRendering = new Rendering();

        return sRendering;
    }

    // 0 = idle, 1 = rendering
    private int m_State = 0;


    /**
     * run loops only while the state is exactly 1, so setState(1) must come before start or the
     * thread returns at once. Any non-zero value resets m_lLastVideoTimestamp, so the next frame
     * is paced as a first frame.
     */
    public void setState(int nState)
    {
        m_State = nState;
        if(m_State == 0) {
            // The closing flag makes run leave instead of calling wait() again, and the interrupt
            // wakes a wait() already in progress; the outer loop then sees state 0.
            m_bClosingThread = true;
            synchronized (this) {
                // Clearing shrinks the vector to size 0, after which newFrameReady stores nothing.
                m_RawVideoFrames.clear();
            }
            try{
                this.interrupt();
            }catch (Exception e){

            }finally {
                sRendering = null;
            }

        }
        else
            m_lLastVideoTimestamp = 0;
    }


    /**
     * Returns the slot as stored, which is null if it was never written. Any index after
     * setState(0) has cleared the vector throws ArrayIndexOutOfBoundsException.
     */
    public BitmapFrame getRawFrame(int nIdx)
    {
        return m_RawVideoFrames.get(nIdx);
    }

    public void setup(Handler handler)
    {
        m_Handler = handler;
    }

    private Rect m_DestRect = null;



    /**
     * The destination rectangle covers the whole given size, so each bitmap is scaled to fill it:
     * a 640x480 frame with 1080x810 passed here is drawn at 1080x810.
     */
    public void setup(Handler handler,SurfaceView surfaceView, int nScreenWidth, int nScreenHeight)
    {
        m_Handler = handler;
        m_SurfaceView = surfaceView;

        m_ScreenWidth = nScreenWidth;
        m_ScreenHeight = nScreenHeight;

        m_DestRect = new Rect(0,0,m_ScreenWidth,m_ScreenHeight);
    }

    public void setup(Handler handler, TextureView textureView, int nScreenWidth, int nScreenHeight, FunnyFilters funnyFilters)
    {
        m_Handler = handler;

        m_ScreenWidth = nScreenWidth;
        m_ScreenHeight = nScreenHeight;

        m_DestRect = new Rect(0,0,m_ScreenWidth,m_ScreenHeight);
    }

    private boolean m_bPaused = false;
    /**
     * While paused, frames are still consumed and the timing state still advances; only the
     * drawing is skipped.
     */
    public void pauseRendering(boolean bPaused)
    {
        m_bPaused = bPaused;
    }


    /**
     * Advances the write index modulo 16, so slot 15 wraps to 0, and wakes run. It shares run's
     * monitor, so it can only enter while run is inside wait().
     */
    public synchronized void newFrameReady(BitmapFrame mediaFrame)
    {
        if(m_RawVideoFrames.size() > 0) {
            m_RawVideoFrames.setElementAt(mediaFrame, m_DecodedIdx);

            m_DecodedIdx = (m_DecodedIdx + 1) % RAW_BUFFER_LEN;
            notify();
        }
    }

    /**
     * Compares the stream time since m_CurRtcpVideoTS, divided by 90 as the existing comments
     * mark, with the wall time since m_VideoLastRtcpTime minus m_VideoSyncOffset. Returns false
     * only when it skips a frame.
     */
    private boolean syncedRendering(long now, long cur_ts)
    {
        long gap_TS_since_last_synced = 0;
        long gaps_ms = 0 ;
        if(cur_ts > m_CurRtcpVideoTS)
        {

            m_lLastVideoTimestamp = cur_ts;
            gap_TS_since_last_synced = (m_lLastVideoTimestamp - m_CurRtcpVideoTS) / 90;  // in ms

            gaps_ms = now - m_VideoLastRtcpTime - m_VideoSyncOffset;
            if(gaps_ms > 0)
            {
                // A positive result means the frame is early. With 100 ms of stream time against
                // 80 ms of corrected wall time the result is 20, so the offset drops by 20 and the
                // thread sleeps 20 ms, the most it sleeps per frame.
                gaps_ms  = gap_TS_since_last_synced - gaps_ms  ;

                if (gaps_ms > 5)
                {
                    m_VideoSyncOffset -= (gaps_ms  );

                    if(gaps_ms > 20)
                        gaps_ms = 20;
                    try {
                        Thread.sleep(gaps_ms);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                else if (gaps_ms < 0)
                {
                    // A late frame gives a negative result, which shrinks the offset, and the
                    // offset is kept at 0 or above.
                    m_VideoSyncOffset +=  gaps_ms ;
                    if(m_VideoSyncOffset < 0)
                        m_VideoSyncOffset = 0;
                }
            }
            else
            {
                m_VideoSyncOffset -= gap_TS_since_last_synced;
                if(gap_TS_since_last_synced > 20)
                    SystemClock.sleep(20);
            }
        }else{

            // At or before the reference timestamp, pacing is measured from the previous frame. If
            // the wall gap exceeds the stream gap by more than 500 ms, the frame is skipped
            // without drawing.
            gap_TS_since_last_synced = (cur_ts - m_lLastVideoTimestamp) / 90;  // in ms
            long gaps_in_ms = now - m_lLastVideoTime;
            if(gaps_in_ms > gap_TS_since_last_synced) {
                if (gaps_in_ms - gap_TS_since_last_synced > 500) {
                    m_PrepareRenderingIdx = (m_PrepareRenderingIdx + 1) % RAW_BUFFER_LEN;
                    return false;
                }
            }else {

                if (gaps_in_ms < 0)
                    gaps_in_ms = 0;

                if (gap_TS_since_last_synced - gaps_in_ms > 20) {
                    SystemClock.sleep(20);
                }
            }

            m_lLastVideoTimestamp = cur_ts;

        }

        if(!m_bPaused)
            renderFrame(m_PrepareRenderingIdx);

        m_lLastVideoTime = System.currentTimeMillis();
        m_PrepareRenderingIdx = (m_PrepareRenderingIdx + 1) % RAW_BUFFER_LEN;

        return true;
    }

    /**
     * m_SurfaceView is assigned only by the SurfaceView overload of setup; without it, as after the
     * TextureView overload, the frame is not drawn. lockCanvas returns null while the surface is
     * unavailable, and the frame is then not drawn either.
     */
    private void renderFrame(int renderingIdx) {
        if (m_SurfaceView == null)
            return;
        Canvas frameBuffer = m_SurfaceView.getHolder().lockCanvas();
        if (frameBuffer !=  null)
        {
            Bitmap pic = m_RawVideoFrames.get(renderingIdx).getData();
            if (pic != null) {
                frameBuffer.drawBitmap(pic, null, m_DestRect, null);
            }
            m_SurfaceView.getHolder().unlockCanvasAndPost(frameBuffer);
        }
    }

    /**
     * Paces each frame against the previous one. With no previous frame both gaps equal now, so
     * the frame is drawn at once. For example, a timestamp step of 2970 gives 33 ms; if 1600 ms of
     * wall time has passed, the lag of 1567 exceeds MAX_GAP_TIME and the frame is skipped. With 66
     * ms of stream gap and only 10 ms passed, the 56 ms lead exceeds 20, so the thread sleeps 20
     * ms.
     */
    private boolean unsyncedRendering(long now, long cur_ts)
    {
        long gap_TS_since_last_frame;
        long gaps_in_ms ;
        if((m_lLastVideoTime == 0) ||(m_lLastVideoTimestamp == 0))
        {
            gap_TS_since_last_frame = now;
            gaps_in_ms = now;
        }else {

            gap_TS_since_last_frame = (cur_ts - m_lLastVideoTimestamp) / 90;  // in ms
            gaps_in_ms = now - m_lLastVideoTime;

        }


        if(gaps_in_ms > gap_TS_since_last_frame) {
            if (gaps_in_ms - gap_TS_since_last_frame > MAX_GAP_TIME) {
                m_PrepareRenderingIdx = (m_PrepareRenderingIdx + 1) % RAW_BUFFER_LEN;
                // This sets the wall-clock base to now, while the timestamp base stays at the last
                // drawn frame, so the next frame is measured against that frame's timestamp.
                m_lLastVideoTime +=  gaps_in_ms ;
                return false;
            }
        }else{
            if(gaps_in_ms <  0)
                gaps_in_ms = 0;
            if(gap_TS_since_last_frame - gaps_in_ms > 20) {

                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        m_lLastVideoTime = System.currentTimeMillis();
        if(!m_bPaused)
            renderFrame(m_PrepareRenderingIdx);

        m_lLastVideoTimestamp = cur_ts;
        m_PrepareRenderingIdx = (m_PrepareRenderingIdx+1)%RAW_BUFFER_LEN;
        return true;
    }

    /**
     * Holds the object's monitor for the whole loop and releases it only inside wait(), so
     * newFrameReady and the clear in setState proceed only once the ring has been drained.
     */
    public synchronized void run()
    {

        while(m_State == 1 )
        {
            while(m_State == 1 && m_PrepareRenderingIdx != m_DecodedIdx)
            {
                long cur_ts = m_RawVideoFrames.get(m_PrepareRenderingIdx).getTimestamp();

                // A timestamp lower than the last one is not drawn but becomes the new base, so
                // the frames after it are paced from it.
                if(cur_ts < m_lLastVideoTimestamp)
                {
                    m_lLastVideoTimestamp = cur_ts;
                    m_PrepareRenderingIdx = (m_PrepareRenderingIdx + 1) % RAW_BUFFER_LEN;
                    continue;
                }

                long now = System.currentTimeMillis();

                if(m_bVideoSynced)
                {
                    if(!syncedRendering(now,cur_ts))
                        continue;
                }
                else {
                    if(!unsyncedRendering(now,cur_ts))
                        continue;
                }
            }

            try {
                // Without this check, a thread that finishes draining after setState(0) would wait
                // with no further notify to wake it.
                if (m_bClosingThread)
                    break;

                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        }
    }
}
