/*
 * Forwards already-formed AAC RTP packets through an RTPSender, re-stamping each one. The
 * constructor registers payload format 97 and sync source 1 with the sender. start() turns on RTCP
 * reports. sendRTPPacket forwards only while at least one viewer is counted. Each forwarded packet
 * keeps its incoming RTP timestamp and gets a wall-clock estimate that moves forward by the gap
 * between timestamps.
 */
package com.elvenia.mobileapp.lib.packetizer;

import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;

public class AACPacketizer implements IRTPPacketizer {

	private long m_NTPTimeSec = 0;
	private long m_NTPTimeFracSec = 0;
	private long m_iTimestamp = 0L;
	private long m_LastFrameTimeInMilli = 0;

	/**
	 * Count of viewers, raised and lowered by hasViewer and never below 0; forwarding needs it
	 * above 0.
	 */
	int m_iViewer = 0;

	RTPSender m_RTPSender;

	public AACPacketizer(RTPSender rtpSender, long systemTimeMillSec) {
		m_RTPSender = rtpSender;
		this.m_RTPSender.setFormat(97); // rtpmap of AAC
		this.m_RTPSender.setSyncSource(1); // 1 for audio, 0 for video
		m_LastFrameTimeInMilli = systemTimeMillSec;
	}

	public void start() {
		if (m_RTPSender != null)
			m_RTPSender.startRTCPReport();
	}

	public void sendRTPPacket(RTPPacket packet) {
		if (m_iViewer != 0 && m_RTPSender != null) {

			if (packet.data().length < 12) {
				return;
			}

			long currTS = packet.GetTimeStamp();
			if (m_iTimestamp != 0) {
				// The very first packet leaves the estimate at the constructor's time, since there
				// is no earlier timestamp to compare. After that, each timestamp step is divided
				// by 8 ticks per millisecond: 16000 then 16800 adds 100 ms.
				m_LastFrameTimeInMilli += (currTS - m_iTimestamp) / 8L;
			}
			m_NTPTimeSec = m_LastFrameTimeInMilli / 1000L;
			// The fraction here is whole milliseconds, not a binary NTP fraction: 12345 ms gives
			// 12 s and 345.
			m_NTPTimeFracSec = m_LastFrameTimeInMilli - m_NTPTimeSec * 1000L;
			m_iTimestamp = currTS;

			// The first 12 bytes are the incoming RTP header, which createPacket rebuilds, so only
			// the bytes after it are copied.
			int payload_size = packet.data().length - 12;
			RTPPacket p = this.m_RTPSender.createPacket(m_iTimestamp,
					m_NTPTimeSec, m_NTPTimeFracSec, payload_size);
			System.arraycopy(packet.data(), 12, p.data(), 12, payload_size);
			m_RTPSender.sendRTPPacket(p);
			m_RTPSender.packetReady();

		}
	}

	@Override
	public void hasViewer(boolean has_viewer) {
		if (has_viewer) {
			m_iViewer++;
		} else {
			m_iViewer--;
		}
		// Extra "no viewer" calls clamp the count at 0 instead of going negative.
		if (m_iViewer <= 0) {
			m_iViewer = 0;
		}
	}

	@Override
	public void sendBufferOverRtp(byte[] buffer, int filled) {
		throw new UnsupportedOperationException("Not implemented yet");

	}

}
