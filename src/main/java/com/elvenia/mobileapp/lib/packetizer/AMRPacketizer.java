/*
 * Sends AMR-NB audio over RTP through an RTPSender in one of two ways. sendRTPPacket forwards
 * ready RTP packets the same way the AAC path does, with timestamps in 8 ticks per millisecond.
 * sendBufferOverRtp instead parses raw frames, each one a header byte followed by data, and
 * bundles 12 of them into one payload. That payload starts with a leading byte, then one
 * table-of-contents byte per frame, then the frame data. The frame count, the packet buffer, its
 * write index and the table of contents are fields, so one packet can be filled across several
 * calls.
 */
package com.elvenia.mobileapp.lib.packetizer;

import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;

public class AMRPacketizer implements IRTPPacketizer {

	private static final String LOG_TAG = AMRPacketizer.class.getSimpleName();
	private static final Boolean DEBUG = true;

	public static final int AMR_FRAMES_PER_PACKET = 12;

	// size in bytes for AMR-NB modes 0-8
	public static int AMRBlockSize[] = { 12, 13, 15, 17, 19, 20, 26, 31, 5, 0,
			0, 0, 0, 0, 0, 0 };

	private long m_NTPTimeSec = 0;
	private long m_NTPTimeFracSec = 0;
	private long m_iTimestamp = 0L;
	private long m_LastFrameTimeInMilli = 0;
	private long m_DiffTimeInMilli = 0L;

	// for amr
	boolean mHasViewer = false;
	private int m_AmrFrameCnt = 0;
	/**
	 * The largest possible packet is 13 + 12 × 31 = 385 bytes, which fits in 512.
	 */
	private byte[] m_AmrPacketBuffer = new byte[512];
	private int m_iAmrPacketBufIdx = 0;
	private byte[] m_HeaderToC = new byte[AMR_FRAMES_PER_PACKET];

	RTPSender m_RTPSender;

	public AMRPacketizer(RTPSender rtpSender, long systemTimeMillSec) {
		m_RTPSender = rtpSender;
		m_RTPSender.setFormat(97);
		m_RTPSender.setSyncSource(1); // 1 for audio, 0 for video
		m_LastFrameTimeInMilli = systemTimeMillSec;
	}

	public void start() {
		if (m_RTPSender != null)
			m_RTPSender.startRTCPReport();
	}

	public void sendRTPPacket(RTPPacket packet) {
		if (mHasViewer && m_RTPSender != null) {

			if (packet.data().length < 12) {
				return;
			}

			long currTS = packet.GetTimeStamp();
			if (m_iTimestamp != 0) {
				m_LastFrameTimeInMilli += (currTS - m_iTimestamp) / 8L;
			}
			m_NTPTimeSec = m_LastFrameTimeInMilli / 1000L;
			m_NTPTimeFracSec = m_LastFrameTimeInMilli - m_NTPTimeSec * 1000L;
			m_iTimestamp = currTS;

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
		mHasViewer = has_viewer;
	}

	@Override
	public void sendBufferOverRtp(byte[] buffer, int filled) {
		if (mHasViewer && m_RTPSender != null) {
			int pos = 0;

			long currTime = System.currentTimeMillis();
			m_NTPTimeSec = currTime / 1000L;
			m_NTPTimeFracSec = currTime - m_NTPTimeSec * 1000L;

			// On the first call the gap is measured from the time passed to the constructor. Every
			// frame in the packet shares the timestamp set when the packet is finally sent.
			m_DiffTimeInMilli = currTime - m_LastFrameTimeInMilli;
			m_LastFrameTimeInMilli = currTime;

			// For example, 20 ms since the last call moves the timestamp on by 160.
			m_iTimestamp += (m_DiffTimeInMilli * 8L); // 8000Hz clock

			while (pos < filled) {
				if (m_AmrFrameCnt == 0) {
					m_AmrPacketBuffer[0] = (byte) 0xF0;
					// Frame data starts after the 13 reserved header bytes: 1 leading byte plus 12
					// table-of-contents bytes.
					m_iAmrPacketBufIdx = 13;
				}

				byte header = buffer[pos];
				// Header 0x3C gives mode 7 and q 1, so the frame is 31 bytes long.
				int mode = (header >> 3) & 0x0F;
				int q = (header >> 2) & 0x01;

				int frame_size = AMRBlockSize[mode];
				// Any bytes left after a partial frame are dropped, because pos is local to this
				// call.
				if (pos + 1 + frame_size > filled
						|| pos + 1 + frame_size > buffer.length) {
					// incomplete frame at the end of the buffer
					break;
				}

				// Bit 0x80 marks that another frame follows. For mode 7 with q 1 the entry is
				// 0xBC.
				m_HeaderToC[m_AmrFrameCnt++] = (byte) ((mode << 3) | 0x80 | (q << 2));
				System.arraycopy(buffer, pos + 1, m_AmrPacketBuffer,
						m_iAmrPacketBufIdx, frame_size);
				m_iAmrPacketBufIdx += frame_size;

				pos += (frame_size + 1);

				if (m_AmrFrameCnt == AMR_FRAMES_PER_PACKET) {
					// Clears the follow-on bit on the final entry so the table ends there.
					m_HeaderToC[m_AmrFrameCnt - 1] &= 0x7F;
					RTPPacket p = this.m_RTPSender.createPacket(m_iTimestamp,
							m_NTPTimeSec, m_NTPTimeFracSec, m_iAmrPacketBufIdx);
					System.arraycopy(m_HeaderToC, 0, m_AmrPacketBuffer, 1,
							AMR_FRAMES_PER_PACKET);
					// The whole buffer, including the leading byte and the table of contents,
					// becomes the payload after the 12-byte RTP header.
					System.arraycopy(m_AmrPacketBuffer, 0, p.data(), 12,
							m_iAmrPacketBufIdx);

					m_AmrFrameCnt = 0;
					m_iAmrPacketBufIdx = 0;

					p.Setmarker(true); // always set the end of packet flag
					m_RTPSender.sendRTPPacket(p);
					m_RTPSender.packetReady();
				}
			}
		}
	}

}
