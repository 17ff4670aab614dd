package com.elvenia.mobileapp.lib.renderer;

import android.os.SystemClock;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.PriorityQueue;

/**
 * This is the media clock implementation. It accepts {@link MediaTimeRequest}
 * time requests by the clock clients. An {@link IClockClient} object is used
 * to create the requests. IClockClient defines the callback interface which
 * has to be implemented by the Clock Client. Whenever the clock reaches the
 * stream time specified in {@link MediaTimeRequest}, the registered client is
 * notified through the registered callback.
 * 
 * Each {@link MediaTimeRequest} represents a request to the media clock.
 * 
 * Consider an audio sink which gets the audio buffers in the form of AVPacket
 * (PTS, DTS) and the audio can be queued for rendering into the HW just before
 * PTS can be reached . To facilitate this behavior, the audio sink
 * {@link MediaClock} and specifies the media time which is just before the PTS.
 * 
 * Sometime to save the sink from unpublishing some information to media clock,
 * the sink would be interested in the data (some PMT, pictures or subtitle
 * picture/text) only as an when it is close to the particular play time.
 * Implementation of this is simple. The sink can request the media clock for
 * notification on a specified stream time. All passed in buffers to the sink
 * after that time will be stored inside it.
 * 
 * This implementation of the Media Clock currently supports the reference clock
 * been provided by the audio sink. Other sinks do use the reference clock and
 * register all the update events with media clock. Based on the media clock
 * synchronization (managed internally by media clock) , a notification will be
 * sent to the media clock client.
 */
class MediaClock extends Thread implements IMediaClock,
    IReferenceClockObserver {
  private static final boolean DEBUG = false;

  private static final String LOG_TAG = MediaClock.class.getSimpleName();

  /**
   * Media time requests are managed inside a priority queue structure to make
   * sure that accessing required requests take less time.
   */
  private static final int MEDIA_TIME_REQUESTS_QUEUE_SIZE = 500;

  /**
   * 1 s, in nanoseconds.
   */
  private static final long DEFAULT_MEDIA_CLOCK_UPDATE_INTERVAL = 1000000000L;

  /*
   * The threshold at which the media clock will keep sleeping and other the
   * clock will just send out the notification to the clients. This is calculate
   * again the time being requested by the clock client. Beyond this mark the
   * media clock will go for sleeping.
   */
  private final static long DEFAULT_MEDIA_CLOCK_MIN_SLEEP = 10000000L;
  /**
   * stopClock sets this to null, so the next getInstance creates a fresh thread. A Thread can only
   * be started once.
   */
  private static MediaClock instance;

  /**
   * The media time is totally dependent on the reference clock. So the clock
   * maintains the base times. These two base times are used to get the current
   * media time.
   */
  long baseReferenceClock, baseWallClock;

  /**
   * Whenever the clock update is made to the clock clients this interval is
   * used. By default this is set to 1 sec
   */
  private long mediaClockUpdateInterval = DEFAULT_MEDIA_CLOCK_UPDATE_INTERVAL;
  /**
   * Measured on the wall clock (elapsedRealtimeNanos), not in media time. getTimeTillNextTask
   * compares it with wall-clock time.
   */
  private long lastMediaClockUpdate;

  /**
   * ISSUE::The clock clients are stored in an array list. The clock has to be
   * thread safe and efficient in distributing the clock update notification
   * calls. For now this list is maintained in a non optimal way.
   */
  private ArrayList<IClockClient> clockClients = new ArrayList<IClockClient>();

  /**
   * Media time requests are managed inside a {@link PriorityQueue} structure to
   * make sure that accessing required requests take less time. They are ordered
   * on the time at which they fall due: effectiveMediaTime plus their client's
   * timestamp offset.
   */
  private PriorityQueue<MediaTimeRequest> mediaTimeRequests = new PriorityQueue<MediaTimeRequest>(
      MEDIA_TIME_REQUESTS_QUEUE_SIZE, new Comparator<MediaTimeRequest>() {
        @Override
        public int compare(MediaTimeRequest a, MediaTimeRequest b) {
          return Long.compare(a.effectiveMediaTime + getMediaTimestampOffset(a),
              b.effectiveMediaTime + getMediaTimestampOffset(b));
        }
      });

  /**
   * #ISSUE : For achieving the synchronization between audio and video
   * elements, we might have to give a relative start PTS to all the elements.
   * There is a change that element are putting their time stamps with a base
   * PTS of zero. (Like audio sink in android platform). So how the media clock
   * important in this are is, the reference clock will publish the actual media
   * PTS to the clock and the elements can adjust themselves. The challenge here
   * is how to make sure that all the sinks are using the same PTS value.
   */
  private HashMap<IClockClient, Long> mediaTimestampOffsets = new HashMap<IClockClient, Long>();

  /**
   * Rate at which the play happens. 1 means playback at the normal rate, 0
   * means pause, -1 means reverse etc.
   */
  private int scale = 1;

  /**
   * Separate from clockState. Only getClockState and setClockState use it, and the run loop never
   * reads it.
   */
  private int state = 0;

  public static enum CLOCK_STATE {
    RUNNING, WAITING_FOR_START_TIME, STOPPED
  };

  /**
   * STOPPED moves to WAITING_FOR_START_TIME when startClock gets a provider, or to RUNNING when it
   * gets none. WAITING_FOR_START_TIME moves to RUNNING on the first reference update or on
   * reportMediaStreamStartTime. stopClock returns any state to STOPPED.
   */
  CLOCK_STATE clockState = CLOCK_STATE.STOPPED;

  private IReferenceClockProvider referenceClockProvider;

  /**
   * Set when the periodic media time update to the clock clients is due.
   */
  private boolean isClockUpdateDue;

  /**
   * Private constructor.
   */
  private MediaClock() {
    setName(MediaClock.class.getName());
    // True from the start, so the first pass of the loop sends an update to the clients right
    // away.
    isClockUpdateDue = true;
  }

  /**
   * This method does not accept any parameter. Once the media clock is setup by
   * the audio sink, it is accessed by the other requests. This is given with
   * the assumption that there will not be more than one audio sink.
   * 
   * @return media clock instance
   */
  public static MediaClock getInstance() {
    if (instance == null) {
      instance = new MediaClock();
    }
    return instance;
  }

  public int getClockState() {
    return state;
  }

  public synchronized void setClockState(int state) {
    this.state = state;
  }

  /**
   * This method can be used by the clients to register for the clock update.
   * This method will be used by the registered sinks with the media clock.
   */
  public synchronized void registerMediaClockClient(
      final IClockClient clockClient) {
    clockClients.add(clockClient);
  }

  /**
   * This method can be used by the clients to un register the clock update.
   * This method be used by the registered sinks with the media clock.
   */
  public synchronized void unRegisterMediaClockClient(
      final IClockClient clockClient) {
    clockClients.remove(clockClient);
  }

  /**
   * This method can be used to set the media clock update interval. This method
   * will be used by the registered sinks with the media clock.
   */
  public synchronized void setMediaClockUpdateInterval(
      long mediaClockUpdateInterval) {
    this.mediaClockUpdateInterval = mediaClockUpdateInterval;
    /*
     * The media clock might be in sleep state. Sending the signal to it makes
     * sure that it recalculates the sleep timeout and appropriate sends out the
     * notification.
     */
    notify();
  }

  /**
   * This method can be used by the clients to register for media time request.
   * On receiving this request, clock queues it and sends appropriate
   * notification.
   * 
   * @param mediaTimeRequest
   *          The request to be inserted
   */
  public synchronized void
      registerMediaTimeRequest(final MediaTimeRequest mediaTimeRequest) {
    // The PriorityQueue keeps the request that falls due first (effectiveMediaTime plus its
    // client's offset) at the head. Requests due at the same time come out in no defined order.
    this.mediaTimeRequests.add(mediaTimeRequest);
    /*
     * The media clock might be in sleep state. Sending the signal to it makes
     * sure that it recalculates the sleep timeout and appropriate sends out the
     * notification.
     */
    notify();
  }

  /**
   * This method is called by the reference clock providing client to specify
   * the base media clock time. It takes effect only while the clock is waiting
   * for the start time and the caller is the reference clock provider.
   * {@link IClockClient}
   * 
   * @param mediaStartTime
   */
  @Override
  public synchronized void reportMediaStreamStartTime(IClockClient clockClient,
      long mediaStartTime) {
    // Calls from clients other than the reference provider, or calls made after the clock has left
    // the waiting state, are ignored.
    if (clockState == CLOCK_STATE.WAITING_FOR_START_TIME
        && referenceClockProvider != null
        && referenceClockProvider.equals(clockClient)) {
      clockState = CLOCK_STATE.RUNNING;
      this.baseReferenceClock = mediaStartTime;
      // Pairs a media time with a wall time. Current media time is base + scale * (now -
      // baseWallClock).
      this.baseWallClock = SystemClock.elapsedRealtimeNanos();
      /*
       * The media clock might be in sleep state. Sending the signal to it makes
       * sure that it recalculates the sleep timeout and appropriate sends out
       * the notification.
       */
      notify();
    }
  }

  /**
   * Only pause (0) and normal playback (1) are supported.
   */
  @Override
  public synchronized void setClockScale(int scale) {
    // The clock is re-based at the current media time before the scale changes, and the clock
    // thread is woken so the new scale takes effect at once.
    if ((scale != 0)
        && (scale != 1)) {
      throw new RuntimeException(
          "Scale setting on clock is not supported yet.");
    }
    this.baseReferenceClock = calculateCurrentMediaTime();
    this.baseWallClock = SystemClock.elapsedRealtimeNanos();
    this.scale = scale;
    notify();
  }

  /**
   * @return clock scale current play speed has to be
   */
  @Override
  public int getClockScale() {
    return scale;
  }

  /**
   * Starts the media clock. The clock will be in a non working state if the
   * reference clock is wall clock which means, the notification to the client
   * can be made directly on the expiry of the time stamp. This type of clock is
   * used if there are no audio sinks in the pipeline. Basically
   * {@link MediaClock} does not look after the v-sync for a video sink.
   */
  @Override
  public synchronized boolean startClock(
      final IReferenceClockProvider referenceClockProvider) {
    boolean status = false;
    /*
     * Attempt to start a clock only if the clock is in stopped state.
     */
    if (this.clockState == CLOCK_STATE.STOPPED) {
      this.referenceClockProvider = referenceClockProvider;

      /*
       * SCENARIO #1: Use the reference clock from the providers.
       */
      /*
       * Registers itself with reference clock provider. Also plugs in the
       * necessary parameters so that correct MediaTime is requested. Also makes
       * the clock wait till it gets the notification from the reference clock
       * provider.
       */
      if (referenceClockProvider != null) {
        referenceClockProvider.registerRefClockObserver(this);
        // Asks the provider to push its time about once per second.
        referenceClockProvider
            .setReferenceClockUpdateInterval(1000000000L);

        this.scale = 1;

        this.clockState = CLOCK_STATE.WAITING_FOR_START_TIME;
      }
      /*
       * SCENARIO #2: Start the clock and use the wall clock. START THE THREAD
       * for direct notifications even if there are no recipients at this moment
       * in time
       */
      else {
        this.scale = 1;
        this.clockState = CLOCK_STATE.RUNNING;
        // Apart from the first reference update, this is the only place start() is called.
        // startClock only gets here from STOPPED.
        start();
      }
      status = true;
    }
    return status;
  }

  /**
   * Stop the media clock. The clock scale is set to 0 and all the pending
   * media time requests are flushed
   */
  @Override
  public synchronized boolean stopClock() {
    // Pending requests are flushed first, so clients get onFlush before the state changes.
    flushAllMediaRequests();
    switch (clockState) {
    case RUNNING: {
      /*
       * The clock is running based on the reference clock provider time. So it
       * should mean that the media clock as also registred in as an observer.
       * So after this point the reference clock provider can just discard the
       * observer.
       */
      if (referenceClockProvider != null) {
        referenceClockProvider.unRegisterRefClockObserver(this);
      }
    }
    break;

    case WAITING_FOR_START_TIME: {
      referenceClockProvider.unRegisterRefClockObserver(this);
      referenceClockProvider = null;
    }
    break;

    case STOPPED: {

    }
    break;

    default: {
      throw new RuntimeException(
          "Handle all states here. Missing something.");
    }

    }

    this.scale = 0;

    clockState = CLOCK_STATE.STOPPED;
    instance = null;
    notify();
    return true;
  }

  /**
   * Flush all the media clock region
   */
  @Override
  public synchronized boolean flushClock() {
    flushAllMediaRequests();
    return true;
  }

  private void flushAllMediaRequests() {
    // Clients are told in iterator order, which for a PriorityQueue is not sorted order. The
    // callbacks run while the clock lock is held.
    for (MediaTimeRequest mTimeRequest : mediaTimeRequests) {
      mTimeRequest.clockClient.onFlush(mTimeRequest);
    }
    mediaTimeRequests.clear();
  }

  /**
   * This method gets called whenever the the Reference Media Clock Provider want
   * to update the new media clock time with new reference clock time.
   * 
   * The start/preroll criteria are clock clients'/media element's
   * responsibility, not this media clock.
   * 
   * @param currentReferenceMediaTime
   */
  @Override
  public synchronized void onReferenceMediaTimeUpdate(
      long currentReferenceMediaTime) {
    // Each push re-bases the clock, so drift between wall time and reference time is corrected at
    // every update.
    this.baseReferenceClock = currentReferenceMediaTime;
    this.baseWallClock = SystemClock.elapsedRealtimeNanos();

    /*
     * The first reference time update starts the clock thread.
     */
    if (this.clockState == CLOCK_STATE.WAITING_FOR_START_TIME) {
      this.clockState = CLOCK_STATE.RUNNING;
      // Runs only once, because the state is RUNNING from here on.
      start();
    }
    /*
     * The media clock might be in sleep state. Sending the signal to it makes
     * sure that it recalculates the sleep timeout and appropriate sends out the
     * notification.
     */
    notify();
  }

  @Override
  public synchronized void setOffset(final IClockClient clockClient,
      final long timestampOffset) {
    // A positive offset delays that client's requests by the same amount.
    mediaTimestampOffsets.put(clockClient,
        Long.valueOf(timestampOffset));
    // The queued requests are put in again, so the queue is ordered on the new offset.
    ArrayList<MediaTimeRequest> queued = new ArrayList<MediaTimeRequest>(mediaTimeRequests);
    mediaTimeRequests.clear();
    mediaTimeRequests.addAll(queued);
  }

  /**
   * This method calculates the timeout for the sleep depending on the media
   * playback rate, current wall clock.
   * 
   * @return time, time to go to sleep
   */
  private long getTimeTillNextTask() {
    /*
     * This is the wakeup time in reference time for send out the next clock
     * notification.
     */
    long nextMediaClockUpdate = this.lastMediaClockUpdate
        + this.mediaClockUpdateInterval;

    // Example with a 1 s interval: the last update was at wall time 10.0e9 and now is 10.4e9, so
    // 0.6e9 remains. If the head request is 0.2e9 of media time away, the sleep is 0.2e9.
    long currentWallClockTime = SystemClock.elapsedRealtimeNanos();
    long currentMediaTime = calculateCurrentMediaTime();

    long time = 0;

    if ((nextMediaClockUpdate - currentWallClockTime) > DEFAULT_MEDIA_CLOCK_MIN_SLEEP) {
      time = nextMediaClockUpdate - currentWallClockTime;
    }
    else {
      time = 0;
      // Less than 10 ms remains, so the update is treated as due now. This flag is the only thing
      // that lets sendClockUpdate fire, which gives at most one update per interval.
      isClockUpdateDue = true;
    }

    if (this.mediaTimeRequests.size() > 0) {
      MediaTimeRequest mTimeRequest = mediaTimeRequests.peek();

      time = Math.min(
          mTimeRequest.effectiveMediaTime - currentMediaTime
              + getMediaTimestampOffset(mTimeRequest), time);

      // Overdue requests give a negative value, which is clamped to 0 so the loop handles them at
      // once.
      time = Math.max(time, 0);
    }

    return time;
  }

  private long getMediaTimestampOffset(final MediaTimeRequest mTimeRequest) {
    // A client with no offset set uses 0.
    return (this.mediaTimestampOffsets.get(mTimeRequest.clockClient) == null) ? 0
        : this.mediaTimestampOffsets.get(mTimeRequest.clockClient);
  }

  /**
   * Calculate the current media time based on the start time and time at which
   * that was calculated.
   * 
   * @return time, current media time
   */
  private long calculateCurrentMediaTime() {
    // Example: base reference 5.0e9, base wall 100.0e9, now 100.3e9, scale 1 gives 5.3e9. With
    // scale 0 the time stays frozen at the base.
    long time = this.baseReferenceClock
        + (this.scale * (SystemClock.elapsedRealtimeNanos() - this.baseWallClock));

    return time;
  }

  /**
   * Checks which all media time requests needs to fulfilled based on the media
   * time. Sends out the notification to the clients.
   */
  private void fullFillMediaTimeRequest() {
    // Example: a request with mediaTime 6.0e9 and offset 0.1e9 has an effective time of 5.9e9. It
    // fires once media time reaches 5.89e9, which is 110 ms before its timestamp.
    long currentMediaTime = calculateCurrentMediaTime();
    /*
     * This protocol would help the clock clients to get timely notifications.
     * The protocol is simple, the clock clients specifies the future to which
     * the clock need to go when the clock notifies the client, it will be
     * telling the clients that the clock is currently closer to this point.
     * Now the clock client should remember that this is not the actual point at
     * which client has to be notified. To take care of the way forward, the
     * clients give a request offset. Now satisfy the client status, the media
     * clock has to get close to (mediatTime - requestOffset). SO our media time
     * update interval does not play much crucial role in the real media clock
     * implementation but more important for the notification sent out to the
     * clients. Couple of points on this protocol...
     * 
     * => First : Client determines the request offset. Second
     * : Notification should be fired at a max possible time. The above
     * mentioned two protocols are implemented strictly.
     * 
     * If we need to handle media clock scaling i.e. if we allow media clock the
     * rate with which the clock plays can be varied, for notification purpose
     * (mediatTime - requestOffset) has to be scaled by the scale factor.
     */
    while (mediaTimeRequests.size() > 0) {
      MediaTimeRequest mTimeRequest = mediaTimeRequests.peek();
      /*
       * Check whether the mean media clock time has crossed or reached equal to
       * the media time. We just want the notification before the mean media
       * time is to be played so that the clock client can predict that the the
       * notification being fired will atleast have TP seconds before the mTime
       * is reached.
       */
      if ((mTimeRequest.effectiveMediaTime
          + getMediaTimestampOffset(mTimeRequest)) > currentMediaTime
          + DEFAULT_MEDIA_CLOCK_MIN_SLEEP) {
        break;
      }
      // Removed before the callback. A client that registers a new request from inside
      // onRequestedMediaTime gets a new entry and is not fired twice. The lock is reentrant, so
      // that call does not block.
      MediaTimeRequest dueRequest = mediaTimeRequests.remove();

      dueRequest.clockClient.onRequestedMediaTime(dueRequest);
    }
  }

  private void sendClockUpdate() {
    if (isClockUpdateDue) {
      long currentMediaTime = calculateCurrentMediaTime();

      for (IClockClient clockClient : clockClients) {
        clockClient.onMediaTimeUpdateInterval(currentMediaTime);
      }

      // The next interval counts from when the update was actually sent, not from when it was
      // scheduled.
      this.lastMediaClockUpdate = SystemClock.elapsedRealtimeNanos();
      isClockUpdateDue = false;
    }
  }

  /**
   * Main task that runs the clock. This does the following things 1. Alternate
   * between sleep and wakeup based on the getTimeTillNextTask(). 2. During
   * wake-up does following things. a. Send out notification to the clock
   * clients. b. Process media time requests and if necessary send out
   * notification to clock clients.
   */
  public synchronized void run() {
    /*
     * Record the wakeup time.
     */
    this.lastMediaClockUpdate = SystemClock.elapsedRealtimeNanos();
    /*
     * during the stop state, the run does not expect to do anything but to exit.
     * Do various operations only if the clock is not stopped.
     */
    while (this.clockState != CLOCK_STATE.STOPPED) {

      /*
       * Just sleep the thread if the scale is no playback.
       */
      if (scale == 0) {
        try {
          // While paused, the thread sleeps until some notify wakes it.
          wait();
        } catch (InterruptedException e) {
          e.printStackTrace();
        }
        continue;
      }

      // run holds the clock lock for the whole loop and releases it only inside wait(). Every
      // other synchronized method therefore runs only while the clock is waiting.
      long timeout = getTimeTillNextTask();

      /*
       * Timeouts shorter than DEFAULT_MEDIA_CLOCK_MIN_SLEEP are not slept;
       * the pending tasks are handled right away instead.
       */
      if (timeout < DEFAULT_MEDIA_CLOCK_MIN_SLEEP) {
        /*
         * Send out the notification to the clock clients.
         */
        sendClockUpdate();
        /*
         * Fully fill the request if any.
         */
        fullFillMediaTimeRequest();

      }
      else {
        try {
          // Truncates to milliseconds, so 15.9 ms becomes 15. Because timeout is at least 10 ms
          // here, this is never wait(0), which would block until a notify.
          long timeoutMilliSeconds = timeout / 1000000L;
          wait(timeoutMilliSeconds);
        } catch (InterruptedException e) {
          // An interrupt only ends the wait early. The loop then recomputes the timeout.
          e.printStackTrace();
        }
      }
    }
    /*
     * flush out all remaining requests.
     */
    flushAllMediaRequests();
  }
  /**
   * MediaTimeRequest is used by the {@link MediaClock} clients while frame a
   * request to the clock.
   */
  public static class MediaTimeRequest implements Comparable<MediaTimeRequest> {
    private Object clientData;
    private IClockClient clockClient;
    private long mediaTime;
    private long offset;
    private long effectiveMediaTime;

    /**
     * @param client
     *          The clock client to be notified.
     * @param mediaBuffer
     *          The data to sent in the notified clock. Sink may attach anything
     *          like... AVPacket etc
     * @param mediaBufferTimestamp
     *          The presentation time of the data being dropped.
     * @param mediaTimeRequestOffset
     *          The value is used in determining at which point the sink gets the
     *          notification. See MediaClock::fullFillMediaTimeRequest() for
     *          calculation details
     */
    public MediaTimeRequest(final IClockClient client,
        final Object mediaBuffer, final long mediaBufferTimestamp,
        final long mediaTimeRequestOffset) {
      clientData = mediaBuffer;
      mediaTime = mediaBufferTimestamp;
      offset = mediaTimeRequestOffset;
      clockClient = client;
      // Example: a timestamp of 6.0e9 with an offset of 0.1e9 gives 5.9e9. The queue is ordered on
      // this value plus the client's timestamp offset.
      effectiveMediaTime = mediaTime - offset;
    }

    @Override
    public int compareTo(MediaTimeRequest another) {
      // Compares the values instead of subtracting them, so large timestamps cannot overflow when
      // squeezed into an int.
      return (this.effectiveMediaTime < another.effectiveMediaTime) ? -1
          : (this.effectiveMediaTime == another.effectiveMediaTime) ? 0 : 1;
    }

    public Object getClientData() {
      return clientData;
    }
  }
}
