package com.elvenia.mobileapp.lib.packetizer;

import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;

/**
 * Packetizes H264 RTP packets for transmission, reassembling incoming
 * fragmentation units into whole NAL units and re-fragmenting them as needed.
 */
public class H264Packetizer implements IRTPPacketizer {

	private static final String TAG = "H264Packetizer";
	private static final boolean DEBUG = false;
	private static final boolean RE_PACKITIZE = true;

	private int lastNalCount = 0;
	private int lastNalType = 0;
	private int lastNalFragmentCount = 0;
	private boolean wasFragmented = false;
	/**
	 * This limit includes the 12-byte RTP header. NAL units over 988 bytes are sent as FU-A
	 * fragments.
	 */
	private int MAX_PACKET_SIZE = 1000;

	// for h264
	private static int VIDEO_BUFFER_SIZE = 80 * 1000;
	/**
	 * A frame reaching 80000 bytes is dropped, not truncated.
	 */
	private byte[] m_PendingVideoFrame = new byte[VIDEO_BUFFER_SIZE];
	/**
	 * Both bytes are rewritten for every fragment sent.
	 */
	private byte[] m_FUHeader = { 0x00, 0x00 }; // FU indicator and FU header
	private int m_PendingVideoIdx = 0;
	boolean mHasViewer = false;

	private long m_NTPTimeSec = 0;
	private long m_NTPTimeFracSec = 0;
	private long m_iTimestamp = 0L;
	private long m_LastFrameTimeInMilli = 0;
	private long mPacketSentOnLastOverflow;

	private byte[] m_SPS = null;
	private byte[] m_PPS = null;
	private boolean m_bSendSPS = false;

	RTPSender m_RTPSender;

	public H264Packetizer(RTPSender rtpSender, long systemTimeMillSec) {
		m_RTPSender = rtpSender;
		this.m_RTPSender.setFormat(96); // rtpmap of H264
		this.m_RTPSender.setSyncSource(0); // 0 for video, 1 for audio
		m_LastFrameTimeInMilli = systemTimeMillSec;
	}

	public void start() {
		if (m_RTPSender != null)
			m_RTPSender.startRTCPReport();
	}

	public void setConfig(byte[] sps, byte[] pps) {
		m_SPS = sps;
		m_PPS = pps;
	}

	

	@Override
	public void hasViewer(boolean has_viewer) {
		mHasViewer = has_viewer;
	}


	/**
	 * Reassembles incoming FU chunks (fragmentation) into one NAL unit and
	 * sends the whole frame once its last packet has arrived.
	 * 
	 * @param packet
	 */
	private void repackitizeRtpPacket(RTPPacket packet) {
		

			wasFragmented = false;

			if (packet.PayloadSize() < 1
					|| packet.data().length < 12 + packet.PayloadSize()) {
				// malformed packet, drop the pending frame
				m_PendingVideoIdx = 0;
				return;
			}

			// Byte 12 is the first payload byte, the NAL header; its low 5 bits give the type.
			// Type 28 is FU-A.
			int nalType = packet.data()[12] & 0x1F;

			if (nalType == 28) {
				wasFragmented = true;

				if (packet.PayloadSize() < 2) {
					// incomplete FU header, drop the pending frame
					m_PendingVideoIdx = 0;
					return;
				}

				if ((packet.data()[13] & 0x80) != 0) {
					/*
					 * beginning of Fragmentation Unit therefore we reset the
					 * local buffer and init!
					 */
					m_PendingVideoIdx = 0;

					// Rebuilds the original NAL header from the F/NRI bits of the FU indicator and
					// the type from the FU header. nalType takes the real type so the IDR check
					// below sees it.
					byte nalHeader = (byte) ((packet.data()[12] & 0xE0) | (packet
							.data()[13] & 0x1F)); 
					nalType = packet.data()[13] & 0x1F;
					m_PendingVideoFrame[m_PendingVideoIdx] = nalHeader;

					m_PendingVideoIdx++;
					lastNalFragmentCount++;
				}

				// The two FU bytes are not copied. The check uses >=, so the buffer is never
				// filled to its last byte.
				if ((m_PendingVideoIdx + packet.PayloadSize() - 2) >= VIDEO_BUFFER_SIZE) {
					// drop the pending frame on overflow
					m_PendingVideoIdx = 0;
					return;
				}

				System.arraycopy(packet.data(), 14, m_PendingVideoFrame,
						m_PendingVideoIdx, packet.PayloadSize() - 2);
				m_PendingVideoIdx += packet.PayloadSize() - 2;

			} else if(nalType == 29){
				// FU-B packets are ignored
			} else { // UN-FU Packet Implementation
				
				// A single-NAL packet replaces any partially reassembled frame.
				m_PendingVideoIdx = 0;

				if ((m_PendingVideoIdx + packet.PayloadSize()) >= VIDEO_BUFFER_SIZE) {
					// drop the pending frame on overflow
					m_PendingVideoIdx = 0;
					return;
				}

				// packet.data() has a 12 byte offset for the RTP header
				System.arraycopy(packet.data(), 12, m_PendingVideoFrame,
						m_PendingVideoIdx, packet.PayloadSize());
				m_PendingVideoIdx += packet.PayloadSize();

				// SEI, SPS and PPS are not sent as frame data. SPS and PPS are kept to be re-sent
				// before IDR frames. A marked packet of these types then sends no frame bytes.
				if (nalType == 6 || nalType == 7 || nalType == 8) {
					if (nalType == 7) {
						// SPS
						m_SPS = new byte[packet.PayloadSize()];

						System.arraycopy(m_PendingVideoFrame, 0, m_SPS, 0,
								m_PendingVideoIdx);
					} else if (nalType == 8) {
						// PPS
						m_PPS = new byte[packet.PayloadSize()];

						System.arraycopy(m_PendingVideoFrame, 0, m_PPS, 0,
								m_PendingVideoIdx);
					}

					m_PendingVideoIdx = 0;
				}
			}

			// Type 5 is an IDR slice.
			if (nalType == 5) {
				// force an SPS & PPS snapshot to be sent previous to the
				// i-frame
				m_bSendSPS = true;
			}

			// Timing and sending happen only at the marked end of an access unit.
			if (packet.Marker()) { // end of frame
				long currTS = packet.GetTimeStamp();
				if (m_iTimestamp != 0) {
					// estimated Time in Milli - packetTS difference in
					// packetTS UNITS mKHz - ( 90000 / 1000 = 90Khz)
					m_LastFrameTimeInMilli += (currTS - m_iTimestamp) / 90L;
				}
				m_NTPTimeSec = m_LastFrameTimeInMilli / 1000L;
				m_NTPTimeFracSec = m_LastFrameTimeInMilli - m_NTPTimeSec * 1000L;
				m_iTimestamp = currTS;

				// SPS then PPS go out ahead of the frame. The request is cleared after the frame
				// even when either is still null.
				if (m_bSendSPS && m_SPS != null && m_PPS != null) {
					// create the packet and send it to the caller

					createRTPPacketsForFrame(m_SPS, m_SPS.length, true);
					createRTPPacketsForFrame(m_PPS, m_PPS.length, true);
				}

				createRTPPacketsForFrame(m_PendingVideoFrame,
						m_PendingVideoIdx, false);

				// One notification per frame, after all its packets.
				m_RTPSender.packetReady(); // all packet client can be
											// notified.
				m_PendingVideoIdx = 0;
				m_bSendSPS = false;
			}	
	}

	/**
	 * Sends the received RTP packet over the wire as it is, preceded by SPS
	 * and PPS before an i-frame.
	 * 
	 * @param packet
	 */
	private void passThroughRtpPacket(RTPPacket packet) {
		

			int nalType = packet.data()[12] & 0x1F;

			if (nalType == 5) {
				// force an SPS & PPS snapshot to be sent previous to the
				// i-frame
				m_bSendSPS = true;
			}

			long currTS = packet.GetTimeStamp();
			if (m_iTimestamp != 0) {
				// estimated Time in Milli - packetTS difference in packetTS
				// UNITS mKHz - ( 90000 / 1000 = 90Khz)
				m_LastFrameTimeInMilli += (currTS - m_iTimestamp) / 90L;
			}
			m_NTPTimeSec = m_LastFrameTimeInMilli / 1000L;
			m_NTPTimeFracSec = m_LastFrameTimeInMilli - m_NTPTimeSec * 1000L;
			m_iTimestamp = currTS;

			RTPPacket p = m_RTPSender.createPacket(m_iTimestamp, m_NTPTimeSec,
					m_NTPTimeFracSec, packet.PayloadSize());
			System.arraycopy(packet.data(), 0, p.data(), 0,
					packet.PayloadSize() + 12);

			if (packet.Marker()) {
				p.Setmarker(true);
			}

			if (m_bSendSPS && m_SPS != null && m_PPS != null) {
				// create the packet and send it to the caller

				createRTPPacketsForFrame(m_SPS, m_SPS.length, true);
				createRTPPacketsForFrame(m_PPS, m_PPS.length, true);

				m_bSendSPS = false;
			}

			if (!m_RTPSender.sendRTPPacket(p)) {
				long packetSent = m_RTPSender.getPacketSent();
				if (packetSent == mPacketSentOnLastOverflow) {
					// if we overflow twice before any packet was sent again,
					// then the socket must be in a bad state,
					// so we simulate an error to force a socket reset and avoid
					// continuously sending
					// packet data to a full buffer
					m_RTPSender.simulateSocketError();
				}
				mPacketSentOnLastOverflow = packetSent;
			}

			m_RTPSender.packetReady(); // all packet client can be notified.
	}

	@Override
	public void sendRTPPacket(RTPPacket packet) {
		if (mHasViewer && m_RTPSender != null) {

			if (RE_PACKITIZE)
				repackitizeRtpPacket(packet);
			else
				passThroughRtpPacket(packet);

		}  else {
			// Without a viewer, pending data is discarded while the time estimate keeps
			// following the packet timestamps, so it stays in step across the gap.
			m_PendingVideoIdx = 0;
			long currTS = packet.GetTimeStamp();
			if (m_iTimestamp != 0) {
				m_LastFrameTimeInMilli += (currTS - m_iTimestamp) / 90L;
			}
			m_iTimestamp = currTS;
		}
	}

	@Override
	public void sendBufferOverRtp(byte[] buffer, int filled) {
		throw new UnsupportedOperationException("Not implemented yet");
	}

	/**
	 * Sends one NAL unit: whole if it fits in MAX_PACKET_SIZE - 12 bytes, otherwise as FU-A
	 * fragments. SPS/PPS sent whole get no marker.
	 */
	private void createRTPPacketsForFrame(byte[] buf, int frameSize,
			boolean parameters) {

		boolean fragmented = false;
		boolean firstFragment = true;
		int memOffset = 0;

		byte nalHeader = buf[0];
		int nalSize = frameSize;

		if (frameSize > MAX_PACKET_SIZE - 12) {
			// the NAL header byte is carried in the FU indicator and FU header
			fragmented = true;
			// Skips the NAL header byte, which the FU indicator and FU header re-encode.
			memOffset = 1;
		}

		while (memOffset < frameSize) {
			boolean lastPacket = false;

			if (fragmented) {
				nalSize = MAX_PACKET_SIZE - 12;

				// nalSize includes the 2 FU bytes, so each fragment carries up to 986 NAL bytes.
				// For example, a 2000-byte NAL sends 986 + 986 + 27 bytes.
				if (nalSize >= frameSize - memOffset + 2) {
					nalSize = frameSize - memOffset + 2;
					lastPacket = true;
				}
			} else if (!parameters) {
				lastPacket = true;
			}

			RTPPacket p = m_RTPSender.createPacket(m_iTimestamp, m_NTPTimeSec,
					m_NTPTimeFracSec, nalSize);

			int headerIndex = 12;

			if (fragmented) {
				headerIndex += 2;
				nalSize -= 2;

				// The FU indicator keeps F/NRI with type 28. The FU header carries the NAL type
				// plus S (0x80) on the first fragment and E (0x40) on the last.
				m_FUHeader[0] = (byte) ((nalHeader & 0xE0) | 0x1C); // FU
																	// Indicator
																	// 28
				m_FUHeader[1] = (byte) (nalHeader & 0x1F);

				if (firstFragment) {
					m_FUHeader[1] |= 0x80;
					firstFragment = false;
				}

				if (lastPacket) {
					m_FUHeader[1] |= 0x40;
				}

				System.arraycopy(m_FUHeader, 0, p.data(), 12, 2);
				System.arraycopy(buf, memOffset, p.data(), headerIndex, nalSize); 
			} else {
				System.arraycopy(buf, memOffset, p.data(), headerIndex, nalSize); 
			}

			if (lastPacket) {
				p.Setmarker(true); // always set the end of packet flag
			}

			if (!m_RTPSender.sendRTPPacket(p)) {
				long packetSent = m_RTPSender.getPacketSent();
				if (packetSent == mPacketSentOnLastOverflow) {
					// if we overflow twice before any packet was sent again,
					// then the socket must be in a bad state, so we simulate
					// an error to force a socket reset and avoid continuously
					// sending packet data to a full buffer
					m_RTPSender.simulateSocketError();
				}
				
				mPacketSentOnLastOverflow = packetSent;
			}

			// nalSize was already reduced by the FU bytes, so only NAL bytes advance the offset.
			memOffset += nalSize;
		}

	}

}
