/*
 * Builds a receiver report from fields given to the constructor; Format packs them big-endian with
 * RTCPSenderReport.writeInt into a 32-byte array and copies it into a new RTCPPacket.
 */
package com.elvenia.mobileapp.lib.rtp;

public class RTCPReceiverReport {
	
	private int _reporterSS;
	private int _reporteeSS;
	private int _packetLost;
	private int _lossFraction;
	private int _latestPacket;
	private int _jitter;
	private long _lastSR;
	private int _timeSinceLastSR;

	public RTCPReceiverReport(int ReporterSS, int ReporteeSS, int packetLoss, int LossFraction,
			int LatestPacket, int jitter, long LastSR, int TimeSinceLastSR)
	{
		_reporterSS = ReporterSS;
		_reporteeSS = ReporteeSS;
		_packetLost = packetLoss;
		_lossFraction = LossFraction;
		_latestPacket = LatestPacket;
		_jitter = jitter;
		_lastSR = LastSR;
		_timeSinceLastSR = TimeSinceLastSR;
	}

	public  RTCPPacket Format()
	{

		RTCPPacket Result = new RTCPPacket(32);
		int off = 0;
		byte[] data = new byte[32];
		
		data[0] = (byte)0x80; off++;
		data[1] = RTCPPacket.RTCP_RECEIVER_REPORT; off++;
		data[2] = 0; off++;
		// Length 7 means (7+1)*4 = 32 bytes, the size of data.
		data[3] = 7; off++;
		
		off += RTCPSenderReport.writeInt(data, off, _reporterSS);
		off += RTCPSenderReport.writeInt(data, off, _reporteeSS);
		// packet loss and loss fraction share the same slot: 8-bit fraction followed by a 24-bit count
		off += RTCPSenderReport.writeInt(data, off, ((_lossFraction & 0xff) << 24) | (_packetLost & 0xffffff));
		off += RTCPSenderReport.writeInt(data, off, _latestPacket);
		off += RTCPSenderReport.writeInt(data, off, _jitter);
		// Keeps bits 16 to 47 of the 64-bit NTP value, its middle 32 bits: seconds 0x12345678 with
		// fraction 0x9ABCDEF0 give 0x56789ABC.
		off += RTCPSenderReport.writeInt(data, off, (int)((_lastSR & 0x00000000ffffffff0000L) >> 16));
		off += RTCPSenderReport.writeInt(data, off, _timeSinceLastSR);
		System.arraycopy(data, 0, Result.Payload(), 0, Result.Size());
		return Result;
	}
}
