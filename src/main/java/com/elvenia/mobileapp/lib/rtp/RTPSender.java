/*
 * Queues outgoing RTP media packets and timer-generated RTCP sender reports for one stream, and
 * hands them out one at a time as RTSP interleaved frames for the owning RTSPClient to write on
 * its TCP connection. Producers build packets with createPacket, queue them with sendRTPPacket or
 * SendPackets, and call packetReady so the owner starts draining through pop. Each RTP packet that
 * pop returns updates the counters and last timestamps that SenderReportGenerator reads on the
 * Timer thread to build sender reports. Those reports are queued on the RTCP channel. Packets
 * received on channel 8 go to the chat client.
 */
package com.elvenia.mobileapp.lib.rtp;

import com.elvenia.mobileapp.lib.chat.ChatClient;
import com.elvenia.mobileapp.lib.rtsp.RTSP;
import com.elvenia.mobileapp.lib.rtsp.RTSPClient;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

// An RTPSender is responsible for sending media RTPPackets
public class RTPSender implements IRTPTransport {

    /**
     * Equals 2^32 - 1.
     */
    public static final long KOneNtpSecond = 4294967295L;
	/**
	 * Cap on queued RTP packets; the RTCP queue gets half of the cap as initial capacity.
	 */
	private static final int DEFAULT_MAX_PACKET_BUFFER = 1000;
	private static final String TAG = RTPSender.class.getSimpleName();
	private RTSPClient m_Owner;
	private String m_sSessionID;
	private int m_iSyncSource;
	private int m_Format;
	/**
	 * FIFO drained by pop; sendRTPPacket enforces mMaxPacketBuffer on it but SendPackets does not.
	 */
	Vector<RTPPacket> m_RTPPackets;
	/**
	 * Filled by SenderReportGenerator on the Timer thread and drained by pop only when no RTP
	 * packet is waiting.
	 */
	Vector<RTCPPacket> m_RTCPPackets;
	/**
	 * Pre-incremented and masked to 16 bits in createPacket, so after 65535 the next sequence
	 * number is 0.
	 */
	private int m_Sequence;
	private int m_iRTPChannel;
	private int m_iRTCPChannel;

	private long m_lPacketsSent;
	private long m_lBytesSent;
	private long m_lLastMediaTimeStamp;
	private long m_lStreamClockRate;
    /**
     * Both start from the construction time and are later overwritten with the NTP time of each
     * popped packet; the report generator measures elapsed time from them.
     */
    private long m_iLastNTPTimeSec = 0;        // whole seconds of the last timestamp
    private long m_iLastNTPTimeFracSec = 0;      // fractional part of the last timestamp

	private Timer m_SenderReportTimer;
	private boolean m_startSending = false;

	private String m_sExtension;

	private ChatClient m_ChatClient = null;
	private final int mMaxPacketBuffer;

	public RTPSender(RTSPClient aOwner, int aStreamMediaId,

	int aStreamRTCPId, long aClockRate, String aExtension, long systemTime) {
		initialize(aOwner, aStreamMediaId, aStreamRTCPId, aClockRate,
				aExtension, systemTime);

        mMaxPacketBuffer = DEFAULT_MAX_PACKET_BUFFER;
		m_RTPPackets = new Vector<RTPPacket>(mMaxPacketBuffer);
		m_RTCPPackets = new Vector<RTCPPacket>(mMaxPacketBuffer / 2);
	}

	public RTPSender(RTSPClient aOwner, int aStreamMediaId,

	int aStreamRTCPId, long aClockRate, String aExtension,
            long systemTimeMillis, int maxPacketBuffer) {
		initialize(aOwner, aStreamMediaId, aStreamRTCPId, aClockRate,
				aExtension, systemTimeMillis);
		mMaxPacketBuffer = maxPacketBuffer;
		m_RTPPackets = new Vector<RTPPacket>(mMaxPacketBuffer);
		m_RTCPPackets = new Vector<RTCPPacket>(mMaxPacketBuffer / 2);
	}

	private void initialize(RTSPClient aOwner, int aStreamMediaId,
			int aStreamRTCPId, long aClockRate, String aExtension,
                            long systemTimeMillis) {
		m_lStreamClockRate = aClockRate;
		m_Owner = aOwner;
		m_iRTPChannel = aStreamMediaId;
		m_iRTCPChannel = aStreamRTCPId;
        // Splits milliseconds into whole seconds and leftover milliseconds, e.g. 12345 ms gives 12
        // s and 345 ms, the unit the report generator subtracts.
        m_iLastNTPTimeSec = systemTimeMillis / 1000;
        m_iLastNTPTimeFracSec = systemTimeMillis - (1000 * m_iLastNTPTimeSec);
		m_sExtension = aExtension;
	}

	public int getRTPStreamID() {
		return m_iRTPChannel;
	}

	public int getRTCPStreamID() {
		return m_iRTCPChannel;
	}

	public int getQueueSize() {
		return m_RTPPackets.size() + m_RTCPPackets.size();
	}

	/**
	 * With channels 0 and 1 this yields "RTP/AVP/TCP;interleaved=0-1".
	 */
	public String RtspTransportHeader() {
		// "RTP/AVP/TCP;interleaved=1-2"
		return "RTP/AVP/TCP;interleaved=" + Integer.toString(m_iRTPChannel)
				+ "-" + Integer.toString(m_iRTCPChannel);
	}

	public String Extension() {
		return m_sExtension;
	}

	public String getSessionID() {
		return m_sSessionID;
	}

	public void setSessionID(String aSessionID) {
		m_sSessionID = aSessionID;
	}

	public void setSyncSource(int syncSource) {
		m_iSyncSource = syncSource;
	}

	public void setFormat(int format) {
		m_Format = format;
	}

	public void packetReady() {
		m_Owner.RTPPacketsReady();
	}

	public long getPacketSent() {
		return m_lPacketsSent;
	}

	public void simulateSocketError() {
		m_Owner.simulateSocketError();
	}

	public RTPPacket createPacket(long ts, long ntpTimeSec, long ntpTimeFracSec, int payloadSize) {
		// Marker is always passed as 0; format and sync source must be set beforehand or they stay
		// 0.
		RTPPacket lPacket = RTPPacket.createpacket(ts,
                0, ++m_Sequence & 0xFFFF,
                m_Format, m_iSyncSource,
                payloadSize);

        lPacket.InitRTPHeader();
        lPacket.setNTPTime(ntpTimeSec, ntpTimeFracSec);
		return lPacket;
	}

	public void stopRTPSender() {
		if(m_SenderReportTimer != null) {
			m_SenderReportTimer.cancel();
			// A cancelled Timer cannot schedule again, so the field is cleared and
			// startRTCPReport or startRTCPReportSingle builds a new one.
			m_SenderReportTimer = null;
			m_startSending = false;
		}
	}

	/**
	 * m_startSending stops a second schedule on the same timer; the first report runs after 5 s,
	 * then every 15 s until stopRTPSender.
	 */
	public void startRTCPReport() {
		if (!m_startSending) {
			if (m_SenderReportTimer == null) {
				m_SenderReportTimer = new Timer();
			}
			m_SenderReportTimer.schedule(new SenderReportGenerator(), 5000,
					15000);
			m_startSending = true;
		}
	}

	/**
	 * Schedules one immediate report without setting m_startSending, so startRTCPReport can still
	 * add the periodic schedule on the same timer.
	 */
	public void startRTCPReportSingle() {
        if(m_SenderReportTimer == null) {
            m_SenderReportTimer = new Timer();
        }
        m_SenderReportTimer.schedule(new SenderReportGenerator(), 0);
	}

	/**
	 * Called from pop, so statistics count packets handed to the transport, not packets merely
	 * queued.
	 */
	private void collectRtpPacketStatistics(RTPPacket packet) {
        m_lPacketsSent++;
        m_lBytesSent += (long) packet.PayloadSize();
        m_lLastMediaTimeStamp = packet.GetTimeStamp();

        m_iLastNTPTimeSec = packet.getNTPTimeSec();
        m_iLastNTPTimeFracSec = packet.getNTPTimeFracSec();
	}

	@Override
	public boolean sendRTPPacket(RTPPacket aPacket) {
		boolean result = false;
		if (m_RTPPackets.size() < mMaxPacketBuffer) {
			m_RTPPackets.add(aPacket);
			result = true;
		} else {
			// buffer full: drop the queued packets and keep only the new one
			m_RTPPackets.clear();
			m_RTPPackets.add(aPacket);
		}
		// False tells the caller that earlier queued packets were discarded; the new packet is
		// queued either way.
		return result;
	}

	public void SendPackets(long SystemTime, Vector<RTPPacket> aPackets) {
		// The SystemTime argument is not used here.
		m_RTPPackets.addAll(aPackets);

	}

	@Override
	public byte[] pop() {
		int Size;
		RTPPacket sPacket;
		RTCPPacket cPacket;
		byte[] m_RTPInterleaveStream = null;
		// RTP has priority: RTCP reports go out only when the RTP queue is empty.
		if (m_RTPPackets.size() > 0) {
			sPacket = m_RTPPackets.remove(0);
			collectRtpPacketStatistics(sPacket);
			Size = sPacket.Size();
			m_RTPInterleaveStream = new byte[Size + 4];
			// Four-byte interleaved header: marker, channel, then a 16-bit big-endian length, e.g.
			// Size 1400 gives bytes 0x05 and 0x78; Size must fit in 16 bits.
			m_RTPInterleaveStream[0] = (byte) RTSP.RTP_MARKER;
			m_RTPInterleaveStream[1] = (byte) (m_iRTPChannel);
			m_RTPInterleaveStream[2] = (byte) ((Size >> 8) & 0xFF);
			m_RTPInterleaveStream[3] = (byte) (Size & 0xFF);

			System.arraycopy(sPacket.data(), 0, m_RTPInterleaveStream, 4, Size);


        } else if (m_RTCPPackets.size() > 0) {
			cPacket = m_RTCPPackets.remove(0);
			Size = cPacket.Size();
			m_RTPInterleaveStream = new byte[Size + 4];
			m_RTPInterleaveStream[0] = (byte) RTSP.RTP_MARKER;
			m_RTPInterleaveStream[1] = (byte) (m_iRTCPChannel);
			m_RTPInterleaveStream[2] = (byte) ((Size >> 8) & 0xFF);
			m_RTPInterleaveStream[3] = (byte) (Size & 0xFF);

			System.arraycopy(cPacket.Payload(), 0, m_RTPInterleaveStream, 4,
					Size);
		} else {
			// Null tells the caller both queues are empty.
			return null;
		}
		return m_RTPInterleaveStream;
	}

	@Override
	public void onRtpPacketReceived(RTPPacket aPacket) {
		// Only the chat channel forwards data, and addChatClient must have been called before such
		// a packet arrives.
		if (m_iRTPChannel == 8) {
			m_ChatClient.PacketReceived(aPacket.data());
		}
	}

	@Override
	public void onRtcpPacketReceived(RTCPPacket aRtcpPacket) {
		
	}

	@Override
	public void stop() {
	}

	@Override
	public void addChatClient(ChatClient chatClient) {
		m_ChatClient = chatClient;
	}

	@Override
	public void purge() {

	}

	/**
	 * Runs on the Timer thread and reads the statistics fields written by pop without locking.
	 */
	private class SenderReportGenerator extends TimerTask {
		// Seconds between Jan 1, 1900 and Jan 1, 1970
		// 70 years plus 17 leap days
		private static final long TIME_OFFSET = 2208988800L;
		@Override
		public void run() {
            long currTime = System.currentTimeMillis();
            long currTimeSec = currTime / 1000;
            long currTimeFracSec = currTime - 1000 * currTimeSec;

            // extrapolate the RTP time from the last sent packet by the elapsed time (in ms)
            long timeGapMs = (currTimeSec - m_iLastNTPTimeSec) * 1000 + currTimeFracSec - m_iLastNTPTimeFracSec;
            // The gap is scaled by the clock rate before dividing by 1000. At 90000 Hz a 40 ms
            // gap adds 3600; at 44100 Hz it adds 1764.
            long rtpTime = m_lLastMediaTimeStamp + (m_lStreamClockRate * timeGapMs) / 1000;
            // Rescales milliseconds to a 32-bit NTP fraction: 500 ms becomes 500 * 2^32 / 1000 =
            // 2147483648.
            currTimeFracSec = ((currTimeFracSec << 32) / 1000);

			RTCPSenderReport SenderReport = new RTCPSenderReport();
			SenderReport.SetSyncSource(m_iSyncSource);
			// Counts are narrowed to int for the report fields.
			SenderReport.SetOctetCount((int) m_lBytesSent);
			SenderReport.SetPacketCount((int) m_lPacketsSent);
            SenderReport.SetSystemNtpTime(TIME_OFFSET + currTimeSec, currTimeFracSec);
            SenderReport.SetExtendedRtpTime((int)rtpTime);

			// Notifying the owner makes it call pop, which sends the report on the RTCP channel.
			m_RTCPPackets.add(SenderReport.Format());
			m_Owner.RTPPacketsReady();

		}
	}

}
