package com.elvenia.mobileapp.lib.packetizer;

import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;

/**
 * Splits a JPEG image into RTP packets, each starting with a 7-byte header. The first packet also
 * carries a length-prefixed caption. Images enter only through sendImage.
 */
public class JPEGPacketizer implements IRTPPacketizer {
	private static final String TAG = "JPEGPacketizer";

	/**
	 * 988 plus the 12-byte RTP header gives 1000, the same limit as H264. Each packet holds up to
	 * 981 bytes after its 7-byte header.
	 */
	public static final int MAX_PACKET_SIZE = 988;
	public static final int JPEGFrameHeaderSize = 2;
	public static final int JPEGPacketHeaderSize = 7; // type:1 + snapshotid:2 +
														// payload offset:4
														// = 7bytes

	private int m_SyncSource = 2; // for jpeg we use 2, as H264 uses 0 and
									// AAC uses 1
	private int m_Format = 98;

	private int m_SnapShotCount = 0;

	private long m_NTPTimeSec = 0;
	private long m_NTPTimeFracSec = 0;

	protected int m_Sequence = 0;

	private long m_iTimestamp = 0L;
	private long m_DiffTimeInMilli = 0L;
	private long m_LastFrameTimeInMilli = 0L;

	byte[] m_JPEGPacketHeader = new byte[JPEGPacketHeaderSize]; // the temp
																	// buffer to
																	// store
																	// JPEG
																	// header
																	// [1+2+4]

	boolean mHasViewer = false;

	RTPSender m_RTPSender;

	public JPEGPacketizer(RTPSender rtpSender, long systemTimeMillSec) {
		m_RTPSender = rtpSender;
		this.m_RTPSender.setFormat(m_Format);
		this.m_RTPSender.setSyncSource(m_SyncSource);
		m_LastFrameTimeInMilli = systemTimeMillSec;
	}

	public void start() {
	}

	@Override
	public void sendRTPPacket(RTPPacket packet) {
	}

	public void sendImage(byte[] img) {
		if (m_RTPSender != null) {
			createRTPPacket(img);
		}
	}

	@Override
	public void sendBufferOverRtp(byte[] buffer, int filled) {
		throw new UnsupportedOperationException("Not implemented yet");

	}

	private boolean createRTPPacket(byte[] jpeg_image) {
		boolean marker = false;
		int len = jpeg_image.length;
		boolean firstPacket = true;
		String s = new String("SnapShot" + Integer.toString(m_SnapShotCount));
		byte[] Caption;
		try {
			Caption = s.getBytes("UTF-8");
		} catch (Exception e) {
			return false;
		}
		int CaptionSize = Caption.length;

		int offset = 0;

		byte[] tmp = null;

		// 1-1.set timestamp
		long currTime = System.currentTimeMillis();
		m_NTPTimeSec = currTime / 1000L;
		m_NTPTimeFracSec = currTime - m_NTPTimeSec * 1000L;

		m_DiffTimeInMilli = currTime - m_LastFrameTimeInMilli;
		m_LastFrameTimeInMilli = currTime;

		// This stream's timestamp counts milliseconds, unlike the 8 kHz and 90 kHz clocks
		// elsewhere.
		m_iTimestamp += m_DiffTimeInMilli; // millisecond clock

		// 1-2.force a RTCP SR packet as the JPEG packet is very large during
		// transmission
		m_RTPSender.startRTCPReportSingle();

		while (offset < len) {

			int nalSize = MAX_PACKET_SIZE - JPEGPacketHeaderSize;
			int extra = firstPacket ? (JPEGFrameHeaderSize + CaptionSize) : 0;
			if (nalSize >= (len - offset + extra)) {
				nalSize = len - offset + extra;
				marker = true;
			}

			RTPPacket p = this.m_RTPSender.createPacket(m_iTimestamp,
					m_NTPTimeSec, m_NTPTimeFracSec, nalSize
							+ JPEGPacketHeaderSize); // packet header is 1 byte
														// [type]+2 byte
														// [snapshotIndex]+4
														// byte
														// [payload(JPEG data)
														// offset index]
			p.Setmarker(marker); // end of a frame

			// Offsets count the caption block and the JPEG bytes as one stream. With a 9-byte
			// caption, the first packet carries 11 caption bytes plus 970 JPEG bytes, and the
			// second reports offset 981.
			int FrameOffset = offset; // initialization of the frame offset
			if (firstPacket) {
				// caption (with snapshot id - e.g. SnapShot3)
				tmp = new byte[JPEGFrameHeaderSize + CaptionSize]; 
				// Caption length is a big-endian 16-bit value, so captions over 65535 bytes would
				// not fit.
				tmp[0] = (byte) ((CaptionSize >> 8) & 0xFF);
				tmp[1] = (byte) (CaptionSize & 0xFF);
				System.arraycopy(Caption, 0, tmp, JPEGFrameHeaderSize, CaptionSize);
			} else {
				FrameOffset += (JPEGFrameHeaderSize + CaptionSize);
			}

			// 2-1.construct the 7 bytes jpeg extension header.

			// 2-1-1.[1byte]JPEG type specific
			m_JPEGPacketHeader[0] = 0x00; // always 0, not used in this
											// application

			// 2-1-2.[2bytes]snapshot index
			m_JPEGPacketHeader[1] = (byte) ((m_SnapShotCount >> 8) & 0xFF);
			m_JPEGPacketHeader[2] = (byte) (m_SnapShotCount & 0xFF);

			// 2-1-3.[4 bytes] JPEG payload data offset in current JPEG frame
			// offset
			m_JPEGPacketHeader[3] = (byte) ((FrameOffset >> 24) & 0xFF);
			m_JPEGPacketHeader[4] = (byte) ((FrameOffset >> 16) & 0xFF);
			m_JPEGPacketHeader[5] = (byte) ((FrameOffset >> 8) & 0xFF);
			m_JPEGPacketHeader[6] = (byte) ((FrameOffset & 0xFF));

			// copy the jpeg header to the beginning of the JPEG packet
			System.arraycopy(m_JPEGPacketHeader, 0, p.data(), 12,
					JPEGPacketHeaderSize);

			// 3.copy the jpeg data to the buffer
			if (firstPacket) {
				// caption
				System.arraycopy(tmp, 0, p.data(),
						12 + JPEGPacketHeaderSize, JPEGFrameHeaderSize
								+ CaptionSize);

				// JPEG stream
				System.arraycopy(jpeg_image, offset, p.data(), 12
						+ JPEGPacketHeaderSize + JPEGFrameHeaderSize
						+ CaptionSize, nalSize - JPEGFrameHeaderSize - CaptionSize);

				// Advances only by the JPEG bytes; the 2-byte length and the caption came from
				// tmp.
				offset += (nalSize - JPEGFrameHeaderSize - CaptionSize);
				firstPacket = false;
			} else {
				// JPEG stream
				System.arraycopy(jpeg_image, offset, p.data(), 12
						+ JPEGPacketHeaderSize, nalSize);

				offset += nalSize;
			}

			// 4.send out the JPEG packet
			this.m_RTPSender.sendRTPPacket(p);
		}

		// One notification per image, after all its packets.
		this.m_RTPSender.packetReady(); // all packet client can be notified.

		m_SnapShotCount++;

		return true;
	}

	@Override
	public void hasViewer(boolean has_viewer) {
		mHasViewer = has_viewer;
	}


}
