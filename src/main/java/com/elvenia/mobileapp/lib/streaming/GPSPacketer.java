package com.elvenia.mobileapp.lib.streaming;

import com.elvenia.mobileapp.lib.rtp.RTPPacket;

/**
 * Makes the RTP packets of the GPS stream (payload type 99): TLV entries of type 1 (latitude) and
 * 2 (longitude), each 4 bytes, big-endian, in 1/360000 of a degree, as lib/codec/GPSDecoder reads
 * them.
 */
public class GPSPacketer {
	private static final int PAYLOAD_TYPE = 99;
	private static final int PAYLOAD_SIZE = 12;

	private int m_Sequence = 0;

	public static class GPSData {
		public long receiptTime;
		public long timeStamp;
		public double latitude;
		public double longitude;
		public double altitude;
		public float verAccuracy;
		public float horAccuracy;
	}

	public GPSData createGPSData() {
		return new GPSData();
	}

	public RTPPacket CreateGPSPacket(GPSData data) {
		RTPPacket packet = RTPPacket.createpacket(data.timeStamp, data.receiptTime, ++m_Sequence & 0xFFFF,
				PAYLOAD_TYPE, 0, PAYLOAD_SIZE);
		packet.InitRTPHeader();
		byte[] buf = packet.data();
		putValue(buf, RTPPacket.RTP_PACKET_MIN_HEADER_SIZE, 0x01, data.latitude);
		putValue(buf, RTPPacket.RTP_PACKET_MIN_HEADER_SIZE + 6, 0x02, data.longitude);
		packet.Setmarker(true);
		return packet;
	}

	private static void putValue(byte[] buf, int idx, int tag, double degrees) {
		int val = (int) Math.round(degrees * 360000.0);
		buf[idx] = (byte) tag;
		buf[idx + 1] = 4;
		buf[idx + 2] = (byte) (val >> 24);
		buf[idx + 3] = (byte) (val >> 16);
		buf[idx + 4] = (byte) (val >> 8);
		buf[idx + 5] = (byte) val;
	}
}
