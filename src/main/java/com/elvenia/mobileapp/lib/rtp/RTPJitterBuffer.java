package com.elvenia.mobileapp.lib.rtp;

import com.elvenia.mobileapp.lib.clock.IClock;
import com.elvenia.mobileapp.lib.clock.PipelineClock;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;

import android.util.Log;

public class RTPJitterBuffer extends Thread {
	
	private static final String TAG = RTPJitterBuffer.class.getSimpleName();
	
	/**
	 * @description Different mode of operation of RTP jitter buffer
	 */
	public enum RTPJitterBufferMode 
	{
	  RTP_JITTER_BUFFER_MODE_NONE,      /**< Only use RTP timestamps */
	  RTP_JITTER_BUFFER_MODE_SLAVE,     /**< Slave receiver to sender clock */
	  RTP_JITTER_BUFFER_MODE_BUFFER,    /**< Do buffering */
	  RTP_JITTER_BUFFER_MODE_SYNCED,    /**< Slave receiver to sender clock after using buffering*/
	  RTP_JITTER_BUFFER_MODE_LAST       /**< additional modes can be defined in specific subclasses */
	}
	
	private final IRTPJitterBufferClient jitterBufferClient;
	private boolean DEBUG_TIME = false;
	private static final boolean DEBUG = false;

	
	private static final int RTP_JBUF_MAX_WINDOW = 1024;
	/* elapsed sender time after which the skew window stops filling */
	
	private static final long RTP_JBUF_MAX_TIME = 2000000000L;
	/**
	 * 15e9 / 45 = 333,333,333 ns, about 333 ms. canPushPacket skips a missing sequence number only
	 * once more than this much RTP time is queued.
	 */
	private static final long RTP_JBUF_MAX_WAIT_NS =  15000000000L / 45;
	
	private int jBuffState;	   /* Current state of jitter buffer */
	private long delay;	      /* Delay in number of packets in jitter bufer queue */
	private long lowLevel;       /* Low level in percent to start a new buffering */
	private long highLevel;      /* High level in percent to stop buffering */
	private long latency;       /* Latency in MViewSec due to buffering in jitter buffer */
	private boolean bufferingDisabled;
	private long offset;         /* Clock offset in MViewSec compared to stream time */
	private long prevOutTime;    /* Previous calculated output timestamp */
	private long prevSendDiff;   /* Previous Difference between sender time and base time */
	private float fEstimatedJitter = 0; /**< Estimated Jitter in seconds */

	RTPJitterBufferMode mode;     /* Mode of operation of the jitter buffer */
	private long highestSequenceNumber;           
	private long lastPushedSequenceNumber;
	private long m_lLastPushedExtRtpTime;
	
	/* mView rtp timesamtp refers to the rtp timestamp received from encoder,
	 * but converted to mview Sec. */


	private boolean needResync;     /* flag when we are waiting for a resync */

	private long baseTime;	   /* base running time for rtp time */
	private long baseRtpTime;     /* rtp time corresponding to basetime */
	private long baseExtRtpTime;  /* extended rtp time corresponding to baettime */
	private long lastExtRtpTime; /* last extended rtp time in packet queue */

	private long numRtpPacketsReceived;

	private long lastOutTime; /* Presentation time of last packet pushed to decoder */
	
	private long extRtpTime;
	private int rtpClockRate;
	private  boolean window_filling;
	private long window_min;
	private  int  window_size;
	private  int  window_pos;

	private  long[] window = new long[RTP_JBUF_MAX_WINDOW];
	private  long skew;

	IClock clock = null;
	
    private LinkedBlockingQueue<RTPPacket> candidateRtpPacketQueue;  //todo use syncronized array
	private PriorityBlockingQueue<RTPPacket> rtpPacketQueue;
	
	private long m_lLastArrivalExtendedRtpTime;
	private long m_lLastArrivalTime;
	
	private RTCPSenderReport rtcpSenderReport;

	public RTPJitterBuffer(IRTPJitterBufferClient jitterBufferClient) {
		this.setName(RTPJitterBuffer.class.getSimpleName());
		this.jitterBufferClient = jitterBufferClient;
		this.latency = 0;
		this.offset = 0;
		this.candidateRtpPacketQueue = new LinkedBlockingQueue<RTPPacket>(RTP_JBUF_MAX_WINDOW);		
		this.rtpPacketQueue = new PriorityBlockingQueue<RTPPacket>(RTP_JBUF_MAX_WINDOW);

		this.highestSequenceNumber = 0;
		// -1 means nothing has been pushed yet.
		lastPushedSequenceNumber = -1;
		this.mode = RTPJitterBufferMode.RTP_JITTER_BUFFER_MODE_NONE;

		this.m_lLastArrivalTime = -1;
		this.m_lLastArrivalExtendedRtpTime = -1;
		
		this.numRtpPacketsReceived = 0;
		
		this.offset = 0;

		clock = PipelineClock.getClockInstance();
		jitterBufferResetSkew();
		
		m_lLastPushedExtRtpTime = -1;
		 
	}
   
	 /**
     * set RTCP Sender Report
     * 
     */
	public void setRtcpSenderReport(RTCPSenderReport rtcpSenderReport) {
		this.rtcpSenderReport = rtcpSenderReport;
	}

	
    /**
     * reset skew calculation
     * 
     */
    private void jitterBufferResetSkew() 
    {
      // -1 marks "no value yet" for every time field here.
      baseTime = -1;
      baseRtpTime = -1;
      baseExtRtpTime = -1;
      lastExtRtpTime = -1;
      extRtpTime = -1;
      prevOutTime = -1;
      prevSendDiff = -1;
      window_filling = true;
      window_min = 0;
      window_pos = 0;
      window_size = 0;
      skew = 0;
      needResync = true;

    }

    
    /**
     * @description Sets the base time to the given reception time and
     * clears the pending resync
     * @param time reception time
     * @param mViewRtpTime mView RTP reference time
     * @param extRtptime extended RTP time corresponding to the base time
     * @param resetSkew set if skew calculation needs to be reset.
     */
    private void  jitterBufferResync(long time, long mViewRtpTime, long extRtptime, boolean resetSkew )
    {
      // The base pairs this arrival time with this RTP time. Later output is the base plus elapsed
      // sender time plus skew.
      baseTime = time;
      baseRtpTime = mViewRtpTime;
      baseExtRtpTime = extRtptime;
      prevOutTime = -1;
      prevSendDiff = -1;
      if (resetSkew)
      {
          window_filling = true;
          window_min = 0;
          window_pos = 0;
          window_size = 0;
          skew = 0;
      }
      needResync = false;
      m_lLastArrivalTime = -1;
      m_lLastArrivalExtendedRtpTime = -1;

    }
  
    /**
     * derive an extended seqnum from @seqnum. 
     * @sequence Sequence number for which
     * extended sequence number needs to be derived
     */
    private long deriveExtendedSequenceNumber(long sequence)
    {
      long exseqn;
      long diff1, diff2, diff3;

      long segn_minus = 1<<16;
      
      // Keeps the upper bits of the highest extended number and replaces the low 16 bits. Then it
      // picks the closest of this cycle, the next and the previous. For example, with highest
      // 65535 and sequence 2, the candidates are 2, 65538 and -65534, and 65538 is returned.
      exseqn = sequence | (highestSequenceNumber & ~(segn_minus - 1));
      diff1 = Math.abs(exseqn - highestSequenceNumber);
      /* sequence number overflow. We have a genuine new packet from the future */

      long segn_plus = 1<<16;
      long exseqn_plus = sequence | ((highestSequenceNumber & ~(segn_minus - 1)) + segn_plus);
      
      diff2 = Math.abs(exseqn_plus - highestSequenceNumber);

      long exseqn_minus = sequence | ((highestSequenceNumber & ~(segn_minus - 1)) - segn_plus);
      
      diff3 = Math.abs(exseqn_minus - highestSequenceNumber);
      /* sequence number underflow. We have a genuine old packet from the 
      * past */
      
      return (diff1 < diff2 ? (diff1 < diff3 ? exseqn : exseqn_minus) : 
              (diff2 < diff3 ? exseqn_plus : exseqn_minus));
           
    }

    /**
     * derive an extended rtptime from @extrtptime. The function will choose the
     * 64 bit value closest to @extRtpTime. If there is no previous extended
     * RTP time, @timestamp is returned unchanged.
     * @extRtpTime Previous extended RTP time
     * @timestamp new 32 bit timestamp
     */
    public static long deriveExtendedRtpTimestamp(long extRtptime, long timestamp)
    {
      if (extRtptime == -1) {
    	  return timestamp;
      }

      long exttime;
      long diff1, diff2, diff3;

      long segn_minus = 1L<<32;
      
      // Same closest-candidate rule with 32-bit wrap. For example, previous 0xFFFFFFF0 and
      // timestamp 0x10 give 0x1_00000010. The timestamp must be in [0, 2^32). A previous value of
      // -1 means none and returns the timestamp as is.
      exttime = timestamp | (extRtptime & ~(segn_minus - 1));
      diff1 = Math.abs(exttime - extRtptime);
      /* timestamp overflow. We have a genuine new packet from the future */
      
      long segn_plus = 1L<<32;
      long exttime_plus = timestamp | ((extRtptime & ~(segn_minus - 1)) + segn_plus);
      
      diff2 = Math.abs(exttime_plus - extRtptime);

      long exttime_minus = timestamp | ((extRtptime & ~(segn_minus - 1)) - segn_plus);
      
      diff3 = Math.abs(exttime_minus - extRtptime);
	    /* timestamp underflow. We have a genuine old packet from the 
	     * past */
      
      return (diff1 < diff2 ? (diff1 < diff3 ? exttime : exttime_minus) :
              (diff2 < diff3 ? exttime_plus : exttime_minus));
      
    }

    /**
     * @description Set the clock rate on the jitter buffer.
     *
     * @param rtpClockRate Clock Rate to be used for this jitter buffer
     *
     */
    public void setRtpClockRate(int rtpClockRate) 
    {
      this.rtpClockRate = rtpClockRate;

    }
   
 
    
    /**
     * @description Returns clock rate used in by the jitter buffer
     * @return clock rate used in jitter buffer
     */
    public int getRtpClockRate() 
    {
      return this.rtpClockRate;
    }
    
	/**
	 * @description set the jitter buffer state to "state" 
	 * 
	 * State 0 stops the jitter buffer thread and clears the packet queue.
   
	 * @param state: The new state of the jitter buffer 
	 */
	public synchronized void setState(int state) 
	{		
		this.jBuffState = state;
		if (DEBUG) 
		Log.i(TAG, "Jitter Buffer state "+jBuffState);
		
		// State 0 stops the thread and clears ordering and skew state. The candidate queue is left
		// as is.
		if (state == 0) 
		{
			try {
				if (DEBUG) 
                 Log.i(TAG, "Stopping Jitter Buffer Thread");
				this.interrupt();
			} catch(Exception e) { };
			
			
			this.rtpPacketQueue.clear();		
			highestSequenceNumber = 0;
			lastPushedSequenceNumber = -1;
			numRtpPacketsReceived = 0;
			
			jitterBufferResetSkew();
		}
	}
	
	/**
	 * @description push a new packet in the jitter buffer 
	 * 
	 * The packet is added to the candidate queue and the jitter buffer
	 * thread is notified.
	 * @param rtpPacket: the packet to add to the jitter buffer
	 * @return true on success
	 * 
	 */
	public synchronized boolean queuePacket(RTPPacket rtpPacket) 
	{	
		// The candidate queue is bounded to RTP_JBUF_MAX_WINDOW entries; offer returns
		// false when it is full and the packet is dropped.
		if (!this.candidateRtpPacketQueue.offer(rtpPacket)) {
			return false;
		}
		// Wakes the run loop, which waits on this same monitor while the candidate queue is empty.
		this.notify();
		return true;	
	}
	
	/*begin jitter buffer functions */
	private synchronized RTPPacket getCandidateRtpPacket()
	{
		RTPPacket rtpPacket = null;
		if (this.candidateRtpPacketQueue.size() > 0 ) {
			rtpPacket = this.candidateRtpPacketQueue.remove();	
		}	
		return rtpPacket; 
	}

	private boolean movePackateToRtpQueue(RTPPacket rtpPacket) 
	{
		boolean bQueuePacket = true;
		long sequenceNumber, extendedSequenceNumber; 
		
		sequenceNumber = rtpPacket.SequenceNum();

		// The first packet seeds the highest number, so extension starts in that packet's own
		// 16-bit cycle.
		if (numRtpPacketsReceived++ == 0) {
			highestSequenceNumber = sequenceNumber;
		}

		extendedSequenceNumber = deriveExtendedSequenceNumber(sequenceNumber);
		if (extendedSequenceNumber > this.highestSequenceNumber) {
			this.highestSequenceNumber = extendedSequenceNumber;
		}
		
	    
		rtpPacket.setExtendedSequence(extendedSequenceNumber);

		// Packets with an extended number not above the last pushed one are dropped, so a
		// duplicate of the last pushed packet is dropped too.
		if (lastPushedSequenceNumber >= 0 && 
				extendedSequenceNumber <= lastPushedSequenceNumber ) {
			bQueuePacket = false;
			if (DEBUG) 
			   Log.i (TAG, "Dropping packet with sequence num =" + lastPushedSequenceNumber);
		} 

		// Removes any equal packet already queued, whether or not this one is queued.
		rtpPacketQueue.remove(rtpPacket); //eliminate any duplicates before adding it
		
		if (bQueuePacket) {
			rtpPacket.setRtpClockRate(rtpClockRate);
			rtpPacketQueue.add(rtpPacket);
		} 

		return bQueuePacket;
	}
	
	/**
	 * Not implemented.
	 *
	 * @return the filled level of the buffer
	 */
	private int getFilledLevel()
	{
		throw new RuntimeException("Not implemented");
	}
	
private long getRtpJitterBufferDurationNsec()
{
	long jitterBufDuration = 0;

	if ((rtpPacketQueue.size() > 0) && (numRtpPacketsReceived > 0)) 
	{  
		RTPPacket rtpPacket = rtpPacketQueue.peek();
		long timestamp = deriveExtendedRtpTimestamp(extRtpTime, rtpPacket.GetTimeStamp());
		long newestTimestamp = timestamp;
		for (RTPPacket queuedPacket : rtpPacketQueue) {
			long queuedTimestamp = deriveExtendedRtpTimestamp(extRtpTime, queuedPacket.GetTimeStamp());
			if (queuedTimestamp > newestTimestamp) {
				newestTimestamp = queuedTimestamp;
			}
		}

		// Integer division truncates. At 90000 Hz each tick counts as 11111 ns.
		long nsPerRtpClock = 1000000000L/rtpClockRate;
		jitterBufDuration = (newestTimestamp - timestamp) * nsPerRtpClock;
	}
	
	if (DEBUG)
	Log.i(TAG, String.format("Jitter Queue Duration =  %d (GapForPartialFrame)  Queue size = %d ", jitterBufDuration /1000000L,
			                            rtpPacketQueue.size()));
	

	return jitterBufDuration;
}


private long getTimeSinceReception()
{
	
	IClock.STATE state = clock.getState();
	
	state = IClock.STATE.RUNNING; //todo remove this line
		
	RTPPacket pkt = rtpPacketQueue.peek();
	
	long runningTime = clock.getRunningTime();
	
	long diffTime = runningTime - pkt.getReceiptTime();
	
	return diffTime;
	
}

/**
 * An empty queue gives false. Before the first push the head always goes out. After that, only the
 * next consecutive number goes out, unless the queued duration exceeds RTP_JBUF_MAX_WAIT_NS.
 */
private boolean canPushPacket()
{
	boolean canPush = false;
	
	/* if we have no more data, do nothing */
	if (rtpPacketQueue.size() == 0) {
		return canPush;
	}
	
	/* if we never pushed out a packet, we now need to push a packet */
	if (lastPushedSequenceNumber == -1) {
		return true;
	}

	long nextExpectedSeqNum = lastPushedSequenceNumber + 1;
	
	RTPPacket rtpPacket = rtpPacketQueue.peek();

	long nextSeqNum = rtpPacket.getExtendedSequence();
	
	if (nextSeqNum == nextExpectedSeqNum) {
		canPush = true;
	} else
	{
		long minGap;

		minGap = RTP_JBUF_MAX_WAIT_NS;
		
		if (DEBUG)
		Log.i(TAG, String.format("MinGap =  %d (GapForPartialFrame)  Queue size = %d & numpacketReceiver = %d", minGap /1000000L,
				                            rtpPacketQueue.size(), numRtpPacketsReceived));
		

		/* give up waiting for the missing packet once enough data is queued */
		if (getRtpJitterBufferDurationNsec() > minGap )
		{
			canPush = true;
		}
		else
		{
			if (DEBUG)
			Log.i (TAG, "Cannot push ESN = " + nextExpectedSeqNum + " SN = " + nextSeqNum);
		}
	}

	return canPush; 
}


private void pushRtpPacket() 
{
	RTPPacket rtpPacket = null;
	try {
	  // remove throws on an empty queue; nothing is pushed then.
	  rtpPacket = rtpPacketQueue.remove();
	 } catch (Exception e) {
		 return;
	 }

 	calculateTimestamp(rtpPacket);

 	{
		if (DEBUG) 
		Log.i(TAG, "Pushing PkT seqNum = "+rtpPacket.SequenceNum()+
		   " extSeqNum = "+rtpPacket.getExtendedSequence()+      
		   " arrivaltime = " + rtpPacket.getReceiptTime() +        
		   " DTS = "+rtpPacket.getPresentationTimeStamp()+
		   " extRTPTime = "+rtpPacket.GetExtendedTimeStamp()+    
		   " queue SZ= " + rtpPacketQueue.size() +
	             " candidate queue SZ= " + candidateRtpPacketQueue.size());
 	}
 	
	// The push position advances even when there is no client.
	lastPushedSequenceNumber = rtpPacket.getExtendedSequence();
	m_lLastPushedExtRtpTime = rtpPacket.GetExtendedTimeStamp();

	
	// push the packet in the jitter buffer queue
	if (jitterBufferClient != null) {
		// Offset moves output from sender-relative time onto the stream timeline.
		long timeStamp = rtpPacket.getPresentationTimeStamp() + offset;
		
		lastOutTime = timeStamp;
		rtpPacket.setPresentationTimeStamp(timeStamp);		
        if (DEBUG_TIME) Log.i(TAG, 
		   "Clock rate = " + rtpClockRate + " DTS = " + mViewSecToSec(rtpPacket.getReceiptTime()) + 
		   " Out timestamp = " + mViewSecToSec(rtpPacket.getPresentationTimeStamp()) + 
		   " Offset = " + mViewSecToSec(offset) + " Skew = " + mViewSecToSec(skew));

		this.jitterBufferClient.pushRtpPacket(rtpPacket);
	}
		

}


/* 
 * @offset offset in MViewSec
 */
public void setStreamTimeStampOffset(long offset) {
	this.offset = offset;
	if (DEBUG) 
		Log.i(TAG, String.format("NTP based time stamp offset = %f sec", mViewSecToSec(offset)));
}

public long getStreamTimeStampOffset() {
	return this.offset;
}



/**
 * @description
 * @param rtpTime rtp time to be converted to mViewSec representation
 * @return MViewSec value of rtpTime.
 */
private  long rtpToMviewSec(long rtpTime)
{
	// Converts RTP ticks to MViewSec (1e9 per second). For example, 90000 ticks at 90000 Hz give
	// 1,000,000,000. The product overflows a long once rtpTime exceeds about 9.2e9 ticks. A zero
	// clock rate throws ArithmeticException.
	long mViewSec = (rtpTime * (1000000000L))/this.rtpClockRate;
	return mViewSec;
}


private double mViewSecToSec(long mViewSec) {
	
	double sec = mViewSec/1000000000D;
	return sec;
}

private long compensateForClockSkew(long rtpTime, long arrivalTime) 
{
	long sendDiff;
	
	// use extended rtptime for skew calculation
	// Extend 32 bit RTP TS to 64 bit
	extRtpTime = deriveExtendedRtpTimestamp(extRtpTime, rtpTime);
	long outTime = -1;

	// Packets of the same frame share a timestamp. They reuse the previous output time, and skew
	// and base are not touched.
	if (this.lastExtRtpTime != -1 && extRtpTime == this.lastExtRtpTime) {
		/* same timestamp, no skew, we can push early */
		outTime = prevOutTime;
	} else {
		long mViewRtptime = rtpToMviewSec(extRtpTime);
		this.lastExtRtpTime = extRtpTime;


		/* first time we have no base time */
		sendDiff = 0;

		/* check for unexpected large gaps */
		if (this.baseRtpTime != -1) 
		{
			/* we have a base time, calculate the elapsed time */
			/* we now have a timestamp and a time ref */
			if (mViewRtptime >= this.baseRtpTime) 
			{
				sendDiff = mViewRtptime - this.baseRtpTime;
			}
			else
			{
				/* elapsed time negative, rtp time too far ahead of base time, do resync */
				if (DEBUG)
					Log.i(TAG, "Backward timestamp; need resync");
				needResync = true;
			}
		}

		// A resync needs a real arrival time. With arrival time -1, needResync stays set and
		// output keeps using the old base.
		if (needResync && (arrivalTime != -1))
		{   if (DEBUG) 
			  Log.i(TAG, "Resync to time " + arrivalTime + " rtpTime " + mViewRtptime);
			/* we had to resync, make arrival time the base time, we know that
			 * this is the most likely time */
			jitterBufferResync( arrivalTime, mViewRtptime, extRtpTime, false);
			sendDiff = 0;
		}

		/* now calculate skew */
		if (arrivalTime != -1) {
			/* when we get here, we know arrival time and rtptime */
			if (this.baseTime != -1) {
				/* we have a previous time. Calculate a new skew. */
				evaluateSkew(arrivalTime, sendDiff, mViewRtptime);
			}
		}

		outTime = -1;

		if (this.baseTime != -1) 
		{
			if (DEBUG_TIME) Log.i(TAG, "BaseRTP = " + baseRtpTime + 
					     " SendDiff = " + sendDiff / (1000000000L) + 
                                             " RTPT = "  + rtpTime + 
					     " Extended RTPT = " + extRtpTime +                                       
                                             " Skew = " + skew);


			/* we have a previous time, apply skew */
			outTime = this.baseTime + sendDiff;

			/* if the skew is negative and larger than the outtime, we drop the
			 * packet, this is like the packet was way too late */
			if (skew < 0 && outTime < -skew) {
				outTime = 0;
			}
			else
			{
				outTime += skew;
			}

			/* RTP says that packet belonging to the same frame have the same timestamp.
			 * When this happens, we don't apply skew because we must send the packets in
			 * the same frame out at the same time */
			if ((prevOutTime != -1) && (prevSendDiff != -1)) 
			{
				// Output time must move in the same direction as sender time. A reversal, or an
				// equal sendDiff, falls back to the previous output time.
				if (((sendDiff > prevSendDiff) && (outTime < prevOutTime)) ||
					((sendDiff < prevSendDiff) && (outTime > prevOutTime)) ||
						(sendDiff == prevSendDiff)) 
				{
					/* packets went backwards with respect to time or
					 * the rtp timestamps did not increase, use previous
					 * output time */
					  if (DEBUG) Log.i(TAG, "Did not increase; using prev outtime");
					  outTime = prevOutTime;
				}
			}
			  
		}
		prevOutTime = outTime;
		prevSendDiff = sendDiff;
	}
	return outTime;
}

/**
 * Delta is how much later a packet arrived than its sender time predicts: (arrivalTime - baseTime)
 * - sendDiff. Skew follows the minimum delta over a sliding window, because the least-delayed
 * packets best show the clock offset.
 */
private void evaluateSkew(long arrivalTime, long sendDiff, long mViewRtptime)
{
    /* now skew;  */
	if (arrivalTime != -1 && baseTime != -1) 
	{
		/* do skew calculation by measuring the difference between rtptime and the
		 * receive time, this should be a pretty constant difference. When the
		 * network is congested, the arrival times will vary).
		 * We use a windowed average of the skew to smooth out the errors. */
		long delta = (arrivalTime - this.baseTime) - sendDiff;

		long old;
		
		/* a difference of more than one second resets the skew calculation */
		if (Math.abs(delta - skew) > 1000000000L ) 
		{
			if (DEBUG)
			Log.i(TAG, "Delta = "+ delta +" Skew = " + skew+ " delta - skew = " + Math.abs(delta - skew)+" too big, reset skew");
			jitterBufferResync(arrivalTime, mViewRtptime, extRtpTime, true);
			delta = 0;
			sendDiff = 0;
		}
		
		int               pos;
		long              mean;

		pos = window_pos;

		if (window_filling)
		{
			/* we are filling the window */
			window[pos] = delta;
			pos++;
		    if (pos == 1 || delta < window_min)
		    { 
		    	window_min = delta;
		    }
		    
		    /* we stop adding values when we filled the complete window. In the
		     * mean time, we learn from our previous value. */
		    if (sendDiff < RTP_JBUF_MAX_TIME && pos < RTP_JBUF_MAX_WINDOW) 
		    {
				/* calc weight factor, the more samples, the more precise the average
				   will be */
				long perc_time = sendDiff * 100L / RTP_JBUF_MAX_TIME;
				/* percent of window filled */
				long perc_window = pos * 100 / RTP_JBUF_MAX_WINDOW;
				/* learn based on the fill level of the window */
				long perc = Math.max(perc_time, perc_window);
				/* quadratic growth */
				perc = perc * perc;
				/* make sure that early in the window, we learn fast */
				mean = (perc * window_min + (10000L - perc) * skew) / 10000L;
				// While filling, window_size stays one ahead of pos, so the wrap below never
				// fires. Filling ends at 2 s of sender time or 1024 samples.
				window_size = pos + 1;
			}
		    else
		    {
				/* window filled */
				window_size = pos;
				mean = window_min;
				window_filling = false;
		    }
		} else {
			/* take oldest value from window */
			old = window[pos];

			/* put new value in window */
			window[pos] = delta;
			pos++;

			if (delta <= window_min) {
				/* new value is smaller than all other values, we can just take it */
				window_min = delta;
			} else {
				// The minimum is rescanned only when the value leaving the ring was the minimum.
				// The scan stops early if an equal value is still in the window.
				if (old == window_min) {
					int i;
					long min = Long.MAX_VALUE;

					/* the previous min value goes out of the window, find the new
					 * smallest value */
					for (i = 0; i < window_size; i++) {
						if (window[i] == old) {
							min = old;
							break;
						}
						if (window[i] < min)
							min = window[i];
					}
					window_min = min;
				}
			}
			mean = window_min;
			/* adjust the average slowly over time. new high values have the same
			 * weight as old values. */
			mean = (mean + skew * 124L) / 125L;
		}
		
		skew = mean;

		/* wrap the window position */
		if (pos >= window_size) {
			pos = 0;
		}
		
		window_pos = pos;
	 }
}

private void calculateTimestamp(RTPPacket rtpPacket)
{
	long arrivalTime;

	arrivalTime = rtpPacket.getReceiptTime();

	switch (this.mode) {
	// NONE falls through into BUFFER. Both modes use arrival time 0 for the first packet and -1
	// afterwards. So the base time is 0, skew is never re-estimated, and output times are sender
	// time elapsed since the first packet. In SLAVE mode the real receipt time drives resync and
	// skew.
	case RTP_JITTER_BUFFER_MODE_NONE:
		if (baseTime != -1) //If not first packet
			arrivalTime = -1; // Ignore  actual arrival time, use sender time stamp adjusted for skew
		/* fallthrough, do the timestamp correction */
	case RTP_JITTER_BUFFER_MODE_BUFFER:
		/*
		 * in buffer mode we first figure out how long we can stay in the
		 * jitterbuffer. for this we need to take a new basetime and wait for
		 * the previous rtptime to reach this time
		 */
		if (baseTime == -1) {
			arrivalTime = 0;
		}
		else
		{
			arrivalTime = -1;
		}
		break;
		
	case RTP_JITTER_BUFFER_MODE_SYNCED:
		 /* In synced mode (TODO: not implemented!) */
		if (this.baseTime != -1) {
			/* no fancy skew, only buffering.
			 * FIXME, we need to check for UNIT_TIME packets and keep
			 * track of elapsed time then */
			arrivalTime = -1;
		}
		break;
		
	case RTP_JITTER_BUFFER_MODE_SLAVE:
		/* Otherwise we slave to clock rate */
		break;
	default:
		break;  /* should not happen */
	}

	long outTime;
	/*
	 * convert rtp to absolute clock times and do clock skew or buffering. Since
	 * the skew will make the timestamps drift away from the sender's timeline,
	 * we will re-adjust the timestamps to the senders timeline when we push
	 * them out
	 */
	rtpPacket.setExtendedRtpTimeStamp(deriveExtendedRtpTimestamp(extRtpTime, rtpPacket.GetTimeStamp()));

	registerJitter(rtpPacket.GetExtendedTimeStamp(), rtpPacket.getReceiptTime());
	
	outTime = compensateForClockSkew(rtpPacket.GetTimeStamp(), arrivalTime);

	rtpPacket.setPresentationTimeStamp(outTime);
}

private void registerJitter(long extendedRtpTimeStamp, long arrivalTime)
{
	// Packets of the same frame are skipped so only frame-to-frame gaps count.
	if (extendedRtpTimeStamp == m_lLastArrivalExtendedRtpTime)
		return;
	
	
	if (m_lLastArrivalExtendedRtpTime == -1) 
	{
		m_lLastArrivalExtendedRtpTime = extendedRtpTimeStamp;
		m_lLastArrivalTime = arrivalTime;
		return;
	}
	else
	{
		long rtpDiff = rtpToMviewSec(extendedRtpTimeStamp - m_lLastArrivalExtendedRtpTime);
		long receptDiff = arrivalTime - m_lLastArrivalTime;
		
		// Sender gap minus arrival gap, in ms. For example, a 40 ms RTP gap received 10 ms apart
		// gives +30. Its value only reaches the log.
		float jitter = (float) ((rtpDiff-receptDiff)/1000000.0);
		if (jitter > 50) 
		{
			String msg = String.format("High Jitter =  %f ms", jitter);
		  if (DEBUG)
			  Log.e(TAG, msg);
		}
		m_lLastArrivalExtendedRtpTime = extendedRtpTimeStamp;
		m_lLastArrivalTime = arrivalTime;
	}
	
	
}


/**
 * @description get synhronization info associated with the stream
 */
public RtpStreamSyncInfo getSyncInfo()
{
	RtpStreamSyncInfo rtpStreamSyncInfo = new RtpStreamSyncInfo();
	rtpStreamSyncInfo.setExtBaseRtpTime(this.baseExtRtpTime);
	rtpStreamSyncInfo.setBaseTime(this.baseTime + this.skew);  //todo:check if + is correct
	rtpStreamSyncInfo.setClockRate(rtpClockRate); //todo remove this!
	rtpStreamSyncInfo.setExtLastRtpTime(lastExtRtpTime);
	rtpStreamSyncInfo.setSenderReport(rtcpSenderReport);
	
	return rtpStreamSyncInfo;
}



public void setLatency(long latency) {
	this.latency = latency;
}

public long getLatency() {
	return latency;
}

public void setDelay(long delay) {
	this.delay = delay;

	// Integer percentages: delay 200 gives low 30 and high 180.
	this.lowLevel = delay * 15 / 100;
	this.highLevel = delay * 90 / 100;
}


public long getDelay() {
	return delay;
}

public synchronized void resetJitterBuffer() {
	rtpPacketQueue.clear();
	candidateRtpPacketQueue.clear();
	highestSequenceNumber = 0;
	lastPushedSequenceNumber = -1;
	m_lLastPushedExtRtpTime = -1;
	numRtpPacketsReceived = 0;
	jitterBufferResetSkew();
}	
	

@Override
public void run() {
	RTPPacket rtpPacket;  
	
	while (true) 
	{
        // State and emptiness are checked under the monitor, so a notify from queuePacket is not
        // lost. The loop re-checks after every wake.
        synchronized (this) {
		   /* keep running only while the pipeline state (1) is set */
		   if (jBuffState != 1) {
			break;
		   }
		
		   if (candidateRtpPacketQueue.size() == 0) {
			try {
			   wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break; 
				//todo add workflow
			}	
		   }
	    }
		
		synchronized (this) {
		rtpPacket = null;
		
		if (candidateRtpPacketQueue.size() > 0) {
			  rtpPacket = this.candidateRtpPacketQueue.remove();	
		}	
		
		if (rtpPacket != null) {
			if (movePackateToRtpQueue(rtpPacket)) //todo jitterBufferClient null check
			{	
				while (canPushPacket()) {
					pushRtpPacket();
			    }
			}
		}
		}


	}
}

}
