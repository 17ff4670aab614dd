/*
 * Runs the receiving side of an RTCP session over a UDP socket wrapper. handleRTPPacket takes the
 * header fields of an arriving RTP packet and keeps loss, sequence-wrap and jitter statistics,
 * which a Timer task turns into a receiver report every five seconds through sendRR and formatRR.
 * Incoming RTCP arrives through onRTCPPacketReceived, which walks compound packets, keeps the
 * timing of the last sender report for the next receiver report and hands the parsed report to
 * registered observers. sendRR runs on the Timer's own thread and reads and resets the counters
 * that handleRTPPacket updates; start resets them and starts the timer and read thread, stop tears
 * both down.
 */
package com.elvenia.mobileapp.lib.rtp;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RTCP implements IRTCPPacketObserver,
		IRTCPReceiver,
		ISocketObserver {

	private static final String TAG = RTCP.class.getSimpleName();
	private static final boolean DEBUG = false;

	/**
	 * Socket wrapper for RTCP; this object is passed as both its packet observer and its socket
	 * observer.
	 */
	private RTPoverUDP  m_RTCPStream = null;
	/**
	 * onStreamStateUpdated changes m_Connected only for updates on this port.
	 */
	private int m_LocalPort = -1;
	private boolean m_Connected = false;
	IRTPStreamReceiver m_Owner = null;
	private Vector<IRTCPReceiverObserver> receiverObservers = new Vector<IRTCPReceiverObserver>();
	
	Timer m_RRTimer = null;
	/**
	 * Own SSRC, written as the reporter in each receiver report.
	 */
	private long m_iSyncSrc = 0;

	/**
	 * Counted from sequence gaps; only its low 24 bits reach the report.
	 */
	private long m_TotalPacketLoss = 0;
	private long m_LastRtpSeqNum = 0;
	
	/**
	 * True until the first RTP packet after start, which only seeds the sequence baseline.
	 */
	private boolean m_bfirstPacket;
	private float m_fEstimatedJitter;
	/**
	 * Counts sequence-number wraps; sent as the upper 16 bits of the extended highest sequence
	 * number.
	 */
	private int	 m_iSeqNumWrapCount;
	/**
	 * SSRC of the most recent RTP packet, written as the reportee.
	 */
	private long m_iSyncSrcSender;
	private int m_iPacketsRxTotal;
	private int m_iBytesRxTotal;
	
	private final long LongMask = 0xffffffffL;
	private long m_LastRtpTS = 0;
	private long m_LastArriveRtp = 0;
	/**
	 * RTP ticks per second, used to turn arrival gaps in milliseconds into timestamp units.
	 */
	private int m_ClockRate = 90000;

	/**
	 * Packets received since the last report; added to m_PacketsLostSinceLastRR it gives the
	 * expected count for the loss fraction.
	 */
	private long m_lSinceLastRRPktNum = 0;
	private long m_lSinceLastRRPktSeq = 0;
	private long m_PacketsLostSinceLastRR = 0;
	private long m_CurRtcpTS = 0;
	private long m_OffsetNTP = 0;
	private long m_CurRtcpNTP = 0;
	/**
	 * Local time in milliseconds when the last sender report arrived; zero means none yet, so the
	 * delay field is sent as zero.
	 */
	private long m_LastRtcpTime = 0;
	/**
	 * Middle 32 bits of the last sender report's NTP timestamp, echoed in each receiver report.
	 */
	private long m_LastSRTimestamp = 0;
	  
	private ReceiverReportGenerator	m_RRGenTask = null;
	
	/**
	 * When set, every formatted receiver report is also written and flushed to it.
	 */
	public BufferedOutputStream filewriter = null;
	// SDES packet appended to every receiver report
    byte[] m_SourceDes = { (byte)0x81, (byte)0xca, 0x00, 0x05, 0x5e, (byte)0xfb, (byte)0xa6, 0x04, 
			    0x01, 0x0c, 0x6d, 0x56, 0x69, 0x65, 0x77, 0x20, 0x4d, 0x6f, 0x62, 0x69, 0x6c, 0x65, 0x00, 0x00};

    private RTCPSenderReport lastSenderReport = null;
    
	/**
	 * Only builds the socket wrapper; connect and start are separate calls.
	 */
	public RTCP(IRTPStreamReceiver owner, long syncSrc, String localIPAddress, int localRTCPPort, 
			String remoteIPAddress, int remoteRTCPPort) {
	
		m_RTCPStream = new RTPoverUDP(this, this, localIPAddress, localRTCPPort, remoteIPAddress, remoteRTCPPort);
		this.m_LocalPort = localRTCPPort;
		m_Owner = owner;
		m_iSyncSrc = syncSrc;
	}
	
	public void connect (){
			m_RTCPStream.connect();
	}
	
	/**
	 * A repeat call finds the timer and task already null and skips them.
	 */
	public void stop(){
		
		if (m_RRTimer != null) {
			m_RRTimer.purge();
			m_RRTimer.cancel();
			m_RRTimer = null;
		}
		
		if (m_RRGenTask != null) {
			m_RRGenTask.cancel();
			m_RRGenTask = null;
		}
		
		
		if(m_RTCPStream != null) {
			m_RTCPStream.close();
		}
		
		m_Connected = false;
	}
	
	/**
	 * The first report goes out 5 s after start, then every 5 s; all statistics below restart from
	 * zero.
	 */
	public void start (){
		
		if (m_RRTimer != null){
			m_RRTimer.cancel();
			m_RRTimer = null;
		}
        
		m_RRTimer = new Timer();
		// A new task for each start, since java.util.Timer accepts a given task only once.
		m_RRGenTask = new ReceiverReportGenerator();
        m_RRTimer.schedule(m_RRGenTask, 5000, 1000*5);
	
        m_CurRtcpTS = 0;
        m_OffsetNTP = 0;
        m_CurRtcpNTP = 0;
        m_LastRtcpTime = 0;
        m_LastSRTimestamp = 0;
        m_LastRtpTS = 0;
        m_LastArriveRtp = 0;
        m_lSinceLastRRPktSeq = 0;
    	m_lSinceLastRRPktNum = 0;
        m_iSyncSrcSender = 0;
        m_iSeqNumWrapCount = 0;
        m_bfirstPacket = true;
        m_fEstimatedJitter = 0;
        m_iPacketsRxTotal = 0;
        m_iBytesRxTotal = 0;
        m_TotalPacketLoss = 0;
        m_LastRtpSeqNum = 0;
        
        m_RTCPStream.startReadThread();
	}
	
	/**
	 * Builds 56 bytes: a 32-byte receiver report carrying one report block, followed by the 24
	 * SDES bytes.
	 */
	public byte[] formatRR(long packetsLost, long packetsLossFraction, long latestPacket, int jitter, int lastSRDelay) {
	    byte[] ret = new byte[56]; 
	    int i = 0;

	    ret[i] = (byte)0x81; i++;
	    ret[i] = RTCPPacket.RTCP_RECEIVER_REPORT; i++;   /* Packet type RR */
	    ret[i] = 0; i++;
	    // Length 7 means (7+1)*4 = 32 bytes of receiver report before the SDES bytes.
	    ret[i] = (byte)0x07; i++;  /* Packet Length */
	    i += RTCPSenderReport.writeInt(ret, i, m_iSyncSrc); /* Reporter SSRC */
	    i += RTCPSenderReport.writeInt(ret, i, m_iSyncSrcSender); /* Reportee SSRC */
	    // Loss fraction in 1/256 units; the byte cast keeps only its low 8 bits.
	    ret[i] = (byte) packetsLossFraction; i++;
	     
	    // Three bytes, high first, carry only the low 24 bits of the total loss.
	    ret[i] = (byte) ((packetsLost >> 16) & LongMask); // total number of packets lost(24 bits field)
	    i++;
	    
	    ret[i] = (byte) ((packetsLost >> 8) & LongMask);
	    i++;
	    
	    ret[i] = (byte) (packetsLost & LongMask);
	    i++;

	    // Extended highest sequence: wrap count in the upper 16 bits, last sequence number in the
	    // lower 16, so 1 wrap and seq 5 give 0x00010005.
	    ret[i] = (byte) ((m_iSeqNumWrapCount >> 8) & 0xFF);
	    i++;

	    ret[i] = (byte) (m_iSeqNumWrapCount & 0xFF);
	    i++;
	    
	    ret[i] = (byte) ((latestPacket >> 8) & LongMask);
	    i++;
	    ret[i] = (byte) (latestPacket & LongMask);
	    i++;

	    i += RTCPSenderReport.writeInt(ret, i, jitter);
	    i += RTCPSenderReport.writeInt(ret, i, m_LastSRTimestamp);
	    i += RTCPSenderReport.writeInt(ret, i, lastSRDelay);

	    System.arraycopy(m_SourceDes, 0, ret, i, m_SourceDes.length);
	    i += m_SourceDes.length;

	    if(filewriter != null){
	    	try {
	    		filewriter.write(ret, 0, 56);
	    		filewriter.flush();
				} 
	    		catch (IOException e) {
	    			e.printStackTrace();
				}
	    }
	    
	    return ret;
	}
	
	/**
	 * Sequence gaps become loss counts, and each packet after the first also updates jitter and
	 * the arrival baseline.
	 */
	public void handleRTPPacket(long syncSrc, int seqNum, long timestamp, int length) {
		
		m_iSyncSrcSender = syncSrc;
		
		long arrivedTime = System.currentTimeMillis();
		
		//Calculate jitter
    	m_lSinceLastRRPktNum++;
    	
    	m_iPacketsRxTotal++;
    	m_iBytesRxTotal += length;
    	
    	// With no previous packet there is no gap or arrival difference to measure.
    	if(m_bfirstPacket){
    		m_lSinceLastRRPktSeq = seqNum - 1;
    		m_bfirstPacket = false;
    	}
    	else
    	{
	    	// Skipped numbers count as lost: seq 105 after 100 adds 4. Duplicates and reordered
	    	// packets add nothing, and a drop from above 65520 to below 15 counts as a wrap.
	    	if (seqNum > (m_LastRtpSeqNum+1)) {
	    		m_TotalPacketLoss += (seqNum - (m_LastRtpSeqNum+1));
	    		m_PacketsLostSinceLastRR += (seqNum - (m_LastRtpSeqNum+1));
	    	}
	    	else if((seqNum < m_LastRtpSeqNum) && (m_LastRtpSeqNum > 65520) && (seqNum < 15))
	    		m_iSeqNumWrapCount++;
			
			calculateInterArrivalJitter(timestamp, arrivedTime);
    	}
		
    	m_LastRtpSeqNum = seqNum;
    	m_LastRtpTS = timestamp;
    	m_LastArriveRtp = arrivedTime;
	}
	
	/**
	 * Difference D is arrival gap in RTP ticks minus timestamp gap, taken as absolute, then
	 * smoothed by 1/16: arrivals 40 ms apart at 90000 Hz give 3600 ticks; with a timestamp gap of
	 * 3000, D = 600 and jitter moves from 0 to 37.5.
	 */
	private void calculateInterArrivalJitter(long timestamp, long arrivalTime)
	{
		long D = (arrivalTime - m_LastArriveRtp)*m_ClockRate/1000 -
						 (timestamp - m_LastRtpTS);
		if (D<0)
			D = -D;
		
		m_fEstimatedJitter += (D - m_fEstimatedJitter)/16;
				
	}
	
	/**
	 * Called every five seconds by ReceiverReportGenerator; builds a report from the counters,
	 * then resets the per-report window.
	 */
	public void sendRR()
	{
		int lastSRDelay = 0;
		if(m_LastRtcpTime > 0){
			// Delay since the last sender report in 1/65536 s units: 500 ms gives 32768.
			long delay = System.currentTimeMillis() - m_LastRtcpTime;
			delay = (delay*65536)/1000;
			lastSRDelay = (int)delay;
		}
		
		long lsnum = m_LastRtpSeqNum;

		// Expected = received + lost since the last report: 90 received and 10 lost give 100, and
		// a fraction of 10*256/100 = 25.
		long expectedSinceLastRR = m_lSinceLastRRPktNum + m_PacketsLostSinceLastRR;
		long lossFraction = (expectedSinceLastRR > 0) ? (m_PacketsLostSinceLastRR * 256) / expectedSinceLastRR : 0;
		byte[] rtcp_pkt_payload = formatRR(m_TotalPacketLoss, lossFraction, lsnum, (int)m_fEstimatedJitter, lastSRDelay);

		m_lSinceLastRRPktSeq = m_LastRtpSeqNum;		// = Last Seq Number
    	m_lSinceLastRRPktNum =0;
    	m_PacketsLostSinceLastRR = 0;

        // A failed send stops the session, cancelling the timer so no further reports are sent,
        // then tells the owner.
        try {
        	m_RTCPStream.send(rtcp_pkt_payload);
        } catch (IOException e) {
            e.printStackTrace();
            stop();
            m_Owner.onError();
        }
	}

	@Override
	public void registerRtcpReceiverObserver(
			IRTCPReceiverObserver streamObserver) {
		receiverObservers.add(streamObserver);
	}

	@Override
	public void unRegisterRtcpReceiverObserver(
			IRTCPReceiverObserver streamObserver) {
		receiverObservers.remove(streamObserver);
		
	}
	
	@Override
	public void notifyObservers(){
		// Passes lastSenderReport, which is still null if no sender report has arrived.
		for (IRTCPReceiverObserver s : receiverObservers)
			s.onRTCPSenderReportReceived(lastSenderReport);
	}
    

	@Override
	public void onStreamStateUpdated(int port, boolean state) {
		if (port == m_LocalPort){
			if (state) {
				m_Connected = true;
				if (m_RTCPStream != null){
					// Shortens the socket timeout once the connection is up.
					m_RTCPStream.setTimeout(10);
				}
			}
			else 
				m_Connected = false;
		}
		
		// Runs for every update, including other ports, but always passes this object's local port
		// and current state.
		m_Owner.onStreamStateUpdate(m_LocalPort, m_Connected);
	}

	/**
	 * Walks a compound packet one sub-packet at a time; only sender reports change state.
	 */
	@Override
	public void onRTCPPacketReceived(RTCPPacket aPacket) {
		
		byte[] pkt = aPacket.Payload();
		int start_pkt = 0;
		
		// Each step needs the 4-byte header; the length field is in 32-bit words minus one.
		while(start_pkt + 3 < pkt.length){
			// Extract payload type
			byte pkt_type = pkt[start_pkt + 1];
			
			int len1 = pkt[start_pkt +2] & 0xff;
			int len2 = pkt[start_pkt +3] & 0xff;
			int pkt_len = ((len1 <<8) | len2);
			
			switch(pkt_type) {
			case RTCPPacket.RTCP_APPLICATION:
				break;
			case RTCPPacket.RTCP_GOOD_BYE:
				break;
			case RTCPPacket.RTCP_RECEIVER_REPORT:
				break;
				
			case RTCPPacket.RTCP_SENDER_REPORT:
				// Parsed from the start of the payload; RTCPSenderReport leaves its fields zero
				// unless those bytes are a version-2 sender report of at least 28 bytes.
				lastSenderReport = new RTCPSenderReport(aPacket.Payload());
				// Bytes start_pkt+10 to +13 are the middle 32 bits of the NTP timestamp (seconds
				// at +8, fraction at +12).
				if (start_pkt + 13 < pkt.length) {
					m_LastSRTimestamp = RTCPSenderReport.ReadInt(pkt, start_pkt + 10);
					m_LastRtcpTime = System.currentTimeMillis();
				}
				
				this.notifyObservers();

				
				break;
				
			case RTCPPacket.RTCP_SOURCE_DESCRIPTION:
				break;
				
			}
			
			// Length 6 advances 28 bytes; a length of 0 still advances 4, so the loop always moves
			// forward.
			start_pkt += (pkt_len + 1)*4;
		}
		
	}

	@Override
	public void onError() {
		m_Owner.onError();
	}
	
	private class ReceiverReportGenerator extends TimerTask  
	{
		@Override
		public void run() 
		{
			sendRR();
		}
	}

}
