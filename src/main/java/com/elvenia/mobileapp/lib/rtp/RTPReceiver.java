/*
 * Receives RTP packets for one interleaved channel pair of an RTSP-over-TCP session, hands each
 * one to the decoder, then counts it for loss, sequence wraps and jitter. Incoming RTCP sender
 * reports are parsed for the timing that the LSR and DLSR fields need. The first RTP packet starts
 * a Timer whose task builds receiver reports from those counters, queues them and signals the RTSP
 * client, which drains the queue through pop(). The counters are written on the packet path and
 * read on the Timer thread.
 */
package com.elvenia.mobileapp.lib.rtp;

import com.elvenia.mobileapp.lib.chat.ChatClient;
import com.elvenia.mobileapp.lib.codec.IDecoderThread;
import com.elvenia.mobileapp.lib.rtsp.RTSP;
import com.elvenia.mobileapp.lib.rtsp.RTSPClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RTPReceiver implements IRTPTransport
{
	private static final String TAG = RTPReceiver.class.getName();
	
	private String m_SessionID;
	
	// RTCP Info
	private long m_iSyncSrc = 0;
	private long m_iSyncSrcSender;

	private long m_TotalPacketLoss = 0;
	private long m_LastRtpSeqNum = 0;
	private int m_iSeqNumWrapCount;
	/**
	 * Keeps the low 32 bits of a long and is used when combining the NTP seconds into the LSR
	 * value.
	 */
	private final long LongMask = 0xFFFFFFFFL;
	private long m_LastRtpTS = 0;
	private long m_LastArriveRtp = 0;
	/**
	 * RTP clock ticks per second, used to turn millisecond arrival gaps into timestamp units. The
	 * constructor always overwrites this default.
	 */
	private long m_ClockRate = 90000;
	private long m_lSinceLastRRPktNum = 0;
	private long m_lSinceLastRRPktSeq = 0;
	private long m_PacketsLostSinceLastRR = 0;

	private long m_CurRtcpTS = 0;
	/**
	 * Holds the NTP seconds of the last sender report, while m_CurRtcpNTP holds its fractional
	 * part.
	 */
	private long m_OffsetNTP = 0;
	private long m_CurRtcpNTP = 0;
	/**
	 * Wall-clock ms when the last sender report arrived. 0 means none has arrived yet, and then
	 * DLSR is 0.
	 */
	private long m_LastRtcpTime = 0;
	private long m_LastSRTimestamp = 0;
   

	/**
	 * Queue of built receiver reports. m_iRtcpPktNum counts them and is kept in step by
	 * GenerateReceiverReport, pop and stop.
	 */
	private Vector<byte[]> m_RTCPPackets = new Vector<byte[]>( 10 );
	private int	m_iRtcpPktNum = 0;
	
	private RTSPClient m_RTSPClient = null;
	private IDecoderThread	m_Decoder = null;
	private int	m_iRTPPort = -1;
	private int	m_iRTCPPort = -1;
	private boolean m_bStarted = false;
	private Timer	m_ReportTimer = null;
	private ChatClient m_ChatClient = null;
	private boolean	m_bfirstPacket = false;
	
	// Statistics
	private int m_iPacketsRxTotal, m_iBytesRxTotal;
	private float m_fEstimatedJitter = 0;
	
	// Constructor
	public RTPReceiver(RTSPClient owner, int rtpPort, int rtcpPort, int payloadFormat, long aClockRate, IDecoderThread decoder )
	{
	   m_iRTPPort = rtpPort;
	   m_iRTCPPort = rtcpPort;
	   m_ClockRate = aClockRate;
	   m_bfirstPacket = true;
	   
	   m_Decoder = decoder;
	   m_RTSPClient = owner;
	   
	   // The RTP channel number also serves as this receiver's SSRC in its reports.
	   m_iSyncSrc = rtpPort; 
	   m_iPacketsRxTotal = m_iBytesRxTotal = 0;
	   m_fEstimatedJitter = 0;
	   m_bStarted = true;
	}
	
	
	// Return the RTP stream id
	@Override
	public int getRTPStreamID()
	{
		return m_iRTPPort;
	}
	
	
    // Return the RTCP stream id
    @Override
    public int getRTCPStreamID()
    {
        return m_iRTCPPort;
    }
    
    
	// Stop
	@Override
	public void stop()
	{
		// Once this is false both receive callbacks ignore input. The queued reports are dropped
		// and the timer is cancelled, so no more reports are built.
		m_bStarted = false;
	 	m_RTCPPackets.clear();
		m_iRtcpPktNum = 0;

	    if(m_ReportTimer != null)
	    {
		   m_ReportTimer.cancel();
		   m_ReportTimer = null;
	    }
	}
	
	
	// Get/Set Session ID
    final public String SessionID()
     {
        return m_SessionID;
     }
 
     public void SetSessionId(String aSessionID)
     {
        m_SessionID = aSessionID;
     }
    
     
	// Set RTSP transport header
    public String RtspTransportHeader()
    {
       // For example, channels 0 and 1 give RTP/AVP/TCP;interleaved=0-1.
       return "RTP/AVP/TCP;interleaved=" + Integer.toString(m_iRTPPort) + "-" + Integer.toString(m_iRTCPPort) ;
    }
    
    
	/**
	 * The first call only sets a baseline and starts the report timer, because loss and jitter
	 * both need a previous packet.
	 */
	public void handleRTPPacket( long syncSrc, int seqNum, long timestamp, int size )
	{
		m_iSyncSrcSender = syncSrc;
		long arrivedTime = System.currentTimeMillis();
		
		m_lSinceLastRRPktNum++;
		m_iPacketsRxTotal++;
		m_iBytesRxTotal += size;

		// Check for packet loss
		if ( m_bfirstPacket == true )
		{
			m_lSinceLastRRPktSeq = seqNum - 1;
			m_bfirstPacket = false;

			m_ReportTimer = new Timer();
			m_ReportTimer.schedule(new RTCPTimerTask(), 5000, 15000); // first after 5 seconds, then every 15 seconds
		}
		else 
		{
			// A forward gap counts the skipped numbers as lost, so 100 followed by 104 adds 3. A
			// lower number adds no loss.
			if (seqNum > m_LastRtpSeqNum + 1)
			{
				m_TotalPacketLoss = m_TotalPacketLoss + (seqNum - (m_LastRtpSeqNum + 1));
				m_PacketsLostSinceLastRR = m_PacketsLostSinceLastRR + (seqNum - (m_LastRtpSeqNum + 1));
			}
			else if (seqNum < m_LastRtpSeqNum)
			{
				// can no longer automatically assume we wrapped from 0xFFFF to 0 when we check all the time
				// because incoming packets could come out of sequence, so just makes sure the new packet number has dropped down to a low value from a high one
				if (m_LastRtpSeqNum > 0xFFF0 && seqNum < 0x000F)
				{
					m_iSeqNumWrapCount++;
				}
			}	
			
			calculateInterArrivalJitter( timestamp, arrivedTime );
		}

		m_LastRtpSeqNum = seqNum;
		m_LastRtpTS = timestamp;
		m_LastArriveRtp = arrivedTime;
	}

	
	/**
	 * Builds one receiver report from the counters gathered since the previous report, queues it,
	 * and resets those per-interval counters.
	 */
	public void GenerateReceiverReport()
	{
		int lastSRDelay = 0;
		
		if (m_LastRtcpTime > 0)
		{
			long    t1, t2;
			
		    t2 = System.currentTimeMillis();
			
			t1 = t2 - m_LastRtcpTime;
			// DLSR is in units of 1/65536 s: 1500 ms since the last sender report gives 1500 *
			// 65536 / 1000 = 98304.
			lastSRDelay = (int)((t1 * 65536) / 1000);
		}
		
		long expectedSinceLastRR = m_lSinceLastRRPktNum + m_PacketsLostSinceLastRR;
		// The fraction lost is in 1/256 steps: 90 received and 10 lost give 10 * 256 / 100 = 25.
		// With nothing expected it is 0 and no division happens.
		long lossFraction = (expectedSinceLastRR > 0) ? (m_PacketsLostSinceLastRR * 256) / expectedSinceLastRR : 0;
		byte[] rtcpPacket = formatRR(m_TotalPacketLoss, lossFraction, m_LastRtpSeqNum, (int)m_fEstimatedJitter, lastSRDelay); 
		
		m_lSinceLastRRPktSeq = m_LastRtpSeqNum;
		m_lSinceLastRRPktNum = 0;
		m_PacketsLostSinceLastRR = 0;
		
		m_RTCPPackets.add(rtcpPacket);
		m_iRtcpPktNum++;
		
		// The signal comes after the report is queued, so pop() can already return it.
		m_RTSPClient.RTPPacketsReady();
	}
	
	
	/**
	 * Lays out 36 bytes: a 4-byte interleaved frame header (marker, RTCP channel, length 0x0020 =
	 * 32), then a 32-byte RR with one report block. The RTCP length 7 is 32 / 4 - 1. The block
	 * starts at byte 16, after our SSRC at 8 and the sender SSRC at 12. Cumulative loss keeps only
	 * its low 24 bits, and bytes 20-23 hold the wrap count followed by the low 16 bits of the last
	 * sequence number.
	 */
	public byte[] formatRR( long packetsLost, long packetsLossFraction, long latestPacket, int jitter, int lastSRDelay)
	{
		byte[]    report = new byte[36];
		int     r;
		
		report[0] = (byte)RTSP.RTP_MARKER; 
		report[1] = (byte)m_iRTCPPort;
		report[2] = (byte)0;
		report[3] = (byte)0x20;
	
		// Version + RC(1) + PT(RR = 201)
		report[4] = (byte)0x81;
		report[5] = RTCPPacket.RTCP_RECEIVER_REPORT;
	
		// Packet length
		report[6] = (byte)0x00;
		report[7] = (byte)7;
	
		// Our sync source identifier
		r = RTCPSenderReport.writeInt(report, 8, m_iSyncSrc) + 8;
	
		// Sync source being reported on
		RTCPSenderReport.writeInt(report, r, m_iSyncSrcSender);
	
		// Populate report fields
		report[2 * 8] = (byte)packetsLossFraction;
		report[2 * 8 + 1] = (byte)(packetsLost >> 16 & 0xff);
		report[2 * 8 + 2] = (byte)(packetsLost >> 8 & 0xff);
		report[2 * 8 + 3] = (byte)(packetsLost & 0xff);
		report[2 * 8 + 4] = (byte)(m_iSeqNumWrapCount >> 8 & 0xff);
		report[2 * 8 + 5] = (byte)(m_iSeqNumWrapCount & 0xff);
		report[2 * 8 + 6] = (byte)(latestPacket >> 8 & 0xff);
		report[2 * 8 + 7] = (byte)(latestPacket & 0xff);
	
		// Jitter, LSR and DLSR follow as 32-bit words at bytes 24, 28 and 32.
		r = RTCPSenderReport.writeInt(report, 3 * 8, jitter) + 3 * 8;
		r = r + RTCPSenderReport.writeInt(report, r, m_LastSRTimestamp);
		RTCPSenderReport.writeInt(report, r, lastSRDelay);
	
		return report;
	}

	
	/**
	 * Callback method that receive rtcp packet
	 * @param aRtcpPacket - received rtcp packet
	 */
    @Override
    public void onRtcpPacketReceived(RTCPPacket aRtcpPacket)
	{
		byte[] pkt;
		int pkt_type;
		int pkt_len;
		int start_pkt = 0;
	   
		if ( m_bStarted == true )
		{
		    pkt = aRtcpPacket.Payload(); 
		    
		    // Walks a compound RTCP payload, where each length field is the sub-packet size in
		    // 32-bit words minus one, so each sub-packet spans (pkt_len + 1) * 4 bytes. The loop
		    // needs 4 header bytes left and stops when a declared length runs past the buffer.
		    while (start_pkt + 3 < pkt.length)
	    	{
	    		pkt_type = pkt[start_pkt + 1];
	    		
	    		pkt_len = (pkt[start_pkt + 2] & 0xff) << 8;
	    		pkt_len = pkt_len | (pkt[start_pkt + 3] & 0xff);
	    		
	    		if ((pkt_len + 1) * 4 > pkt.length - start_pkt)
	    		{
	    			break;
	    		}
	    		
		        switch (pkt_type)
				{
					case RTCPPacket.RTCP_SENDER_REPORT: // sender report (PT 200 as a signed byte)
				        byte[] senderbuffer = new byte[(pkt_len + 1) * 4];
	    	    		System.arraycopy(pkt, start_pkt, senderbuffer, 0, (pkt_len + 1) * 4);
				        
	    	    		RTCPSenderReport senderRep = new RTCPSenderReport(senderbuffer);
	    	    		
						m_CurRtcpTS = senderRep.RtpTime();
						m_OffsetNTP = senderRep.getNtpTimeSec();
						m_CurRtcpNTP = senderRep.getNtpTimeFracSec();
						
						// The arrival time of this report is what DLSR is later measured from.
						m_LastRtcpTime = System.currentTimeMillis();
							
						// middle 32 bits of the NTP timestamp
						m_LastSRTimestamp = (m_OffsetNTP & LongMask) << 16 | (m_CurRtcpNTP >> 16 & 0xFFFFL);
				    	break;
				    	
					default:
				    	break;
		       }
		        
		       start_pkt += (pkt_len + 1) * 4;
			}
		}
	}
	

	private void calculateInterArrivalJitter( long timestamp, long arrivalTime )
	{
        // Inter-arrival jitter estimate, smoothed with a factor of 1/16
		
		long deltaActual, deltaPacket, D;
		
		// The arrival gap in ms is scaled to clock ticks, so 40 ms at 90000 Hz is 3600. If the
		// timestamps differ by 3000, D is 600 and a jitter of 0 becomes 37.5.
		deltaActual = (arrivalTime - m_LastArriveRtp) * m_ClockRate / 1000;
		deltaPacket = timestamp - m_LastRtpTS;
		D = Math.abs(deltaActual - deltaPacket);
		m_fEstimatedJitter += (1F / 16F) * (D - m_fEstimatedJitter);
	}
	
	
	@Override
	public void onRtpPacketReceived(RTPPacket aPacket)
	{
		if( m_bStarted == true )
		{
		   // The decoder is fed before the statistics are updated, and the marker bit decides
		   // whether packetReady() follows.
		   m_Decoder.addPacket(aPacket); 
        
		   if( aPacket.Marker() )
		   {
		      m_Decoder.packetReady();
		   }
    		   
		   handleRTPPacket( aPacket.SyncSource(), aPacket.SequenceNum(), aPacket.GetTimeStamp(), aPacket.Size() );
		}
	}

	
	@Override
	public byte[] pop() 
	{
		byte[] data = null;
		
      	// Returns the oldest queued report first, or null when none is queued.
      	if ( m_iRtcpPktNum > 0 )
      	{
    	    m_iRtcpPktNum--;
         	data = m_RTCPPackets.remove( 0 );
      	}

      return data;
	}

	
	@Override
	public boolean sendRTPPacket(RTPPacket aPacket)
	{
		// Transport cant send RTP data because RTP streams are bound to one direction and can only be either send or receive 
		return false;
	}

	
	@Override
	public int getQueueSize() 
	{
		return m_iRtcpPktNum;
	}
	
	
	@Override
	public void purge() 
	{
		// Do Nothing
	}
	
	
	@Override
	public void addChatClient(ChatClient chatClient)
	{
	    m_ChatClient = chatClient;
	}
	
	
	/**
	 * Runs on the Timer's own thread, apart from the packet path.
	 */
	private class RTCPTimerTask extends TimerTask
	{
		@Override
	    public void run()
		{
			GenerateReceiverReport();
	    }
	}
}
