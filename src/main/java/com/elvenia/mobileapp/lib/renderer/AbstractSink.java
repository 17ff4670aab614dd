package com.elvenia.mobileapp.lib.renderer;

import com.elvenia.mobileapp.lib.data.IMediaBuffer;

import java.util.ArrayList;

/**
 * Base class for a {@link Thread} based media sinks perform media rendering on a
 * separate worker thread for simplicity. The media sinks are driven by the
 * wall-clock-time and in most cases are directly connected to the reference
 * clock for the synchronization. A sink can be audio or video sink, audio sink
 * usually provides the reference clock for the synchronization.
 */
abstract class AbstractSink extends Thread implements IReferenceClockProvider {

  /**
   * Unused by the code shown; the logging it would switch is not present in this class.
   */
  private static final boolean DEBUG = false;

  private static final int DEFAULT_MEDIA_BUFFER_QUEUE_SIZE = 10;

  /**
   * Only sets the initial capacity of mediaBufferQueue. enqueueMediaBuffer never checks it, so the
   * queue can grow past this size.
   */
  private int mediaBufferQueueSize;

  public ArrayList<IMediaBuffer> mediaBufferQueue;

  /**
   * 1 is active and 0 is inactive. Any other value is stored but fires neither callback. The state
   * starts at 0.
   */
  private int state;

  private IReferenceClockObserver referenceClockObserver;

  /**
   * -1 means no frame has been rendered since construction or since resetCurrentMediaTime.
   * registerMediaTime treats it as the first-frame marker.
   */
  private long currentMediaTime;

  private long refClockIntervalNanoSeconds;

  private long lastRefClockUpdate;

  private MODE referenceClockMode;

  protected abstract void onThreadStateActivate();

  protected abstract void onThreadStateInactive();

  public AbstractSink() {
    mediaBufferQueueSize = DEFAULT_MEDIA_BUFFER_QUEUE_SIZE;
    mediaBufferQueue = new ArrayList<IMediaBuffer>(mediaBufferQueueSize);
    referenceClockObserver = null;
    lastRefClockUpdate = -1;
    refClockIntervalNanoSeconds = 1000000000L;
    currentMediaTime = -1;
    referenceClockMode = IReferenceClockProvider.MODE.ALWAYS;
  }

  @Override
  public void registerRefClockObserver(IReferenceClockObserver clock) {
    referenceClockObserver = clock;
  }

  @Override
  public void unRegisterRefClockObserver(IReferenceClockObserver clock) {
    referenceClockObserver = null;
    lastRefClockUpdate = -1;
  }

  /**
   * Requires a registered observer, because the field is dereferenced without a null check.
   */
  @Override
  public void notifyObservers() {
    referenceClockObserver.onReferenceMediaTimeUpdate(currentMediaTime);
  }

  @Override
  public long getCurrentReferenceTime() {
    return currentMediaTime;
  }

  @Override
  public void setReferenceClockUpdateInterval(long nanoSeconds) {
    refClockIntervalNanoSeconds = nanoSeconds;
  }

  @Override
  public void setReferenceClockMode(MODE mode) {
    referenceClockMode = mode;
  }

  @Override
  public MODE getReferenceClockMode() {
    return referenceClockMode;
  }

  /**
   * Derived class should update {@link #currentMediaTime} member variable
   * whenever (after) a frame gets rendered to the output.
   * 
   * @param time
   */
  protected final void
      registerMediaTime(long time) {
    // Example with the 1 s interval in ALWAYS mode: the last push was at 2.0e9. A time of 2.5e9
    // gives no push. A time of 3.1e9 pushes and moves lastRefClockUpdate to 3.1e9.
    boolean updateClients = false;

    /*
     * This check is for the reference clock mode initial. When the rendering
     * for the first time starts then notify registered clients. In other modes,
     * do not do any thing.
     */
    if ((currentMediaTime == -1)
        && (referenceClockMode != IReferenceClockProvider.MODE.NONE)) {
      updateClients = true;
    }
    else if (referenceClockMode == IReferenceClockProvider.MODE.ALWAYS) {
      // abs() makes a backward jump larger than the interval, such as after a seek, trigger a push
      // too.
      long diff = Math.abs(time - lastRefClockUpdate);
      if (diff > refClockIntervalNanoSeconds) {
        updateClients = true;
      }
    }
    // Stored before notifying, so getCurrentReferenceTime returns the value that was pushed.
    currentMediaTime = time;
    if (updateClients && (referenceClockObserver != null)) {
      referenceClockObserver.onReferenceMediaTimeUpdate(currentMediaTime);
      // Advances only when an observer actually received the push.
      lastRefClockUpdate = currentMediaTime;
    }
  }

  public int getMediaBufferQueueSize() {
    return mediaBufferQueueSize;
  }

  public void setMediaBufferQueueSize(int mediaBufferQueueSize) {
    this.mediaBufferQueueSize = mediaBufferQueueSize;
  }

  /**
   * Wakes a worker blocked in wait() on this sink.
   */
  public synchronized void enqueueMediaBuffer(IMediaBuffer buffer) {
    mediaBufferQueue.add(buffer);
    notify();
  }

  protected synchronized IMediaBuffer dequeueMediaBuffer() {
    // Buffers come out in FIFO order. Returns null when the queue is empty.
    return (mediaBufferQueue.size() > 0) ? mediaBufferQueue.remove(0) : null;
  }

  public synchronized int getSinkState() {
    return state;
  }

  public synchronized void setSinkState(int state) {
    this.state = state;

    // 1 = active, 0 = inactive
    if (state == 1) {
      onThreadStateActivate();
    }
    else if (state == 0) {
      // Pending buffers are discarded before the inactive callback runs.
      mediaBufferQueue.clear();
      onThreadStateInactive();
    }
  }

  /**
   * The next registerMediaTime then pushes immediately, unless the mode is NONE.
   */
  public void resetCurrentMediaTime() {
    currentMediaTime = -1;
  }
}
