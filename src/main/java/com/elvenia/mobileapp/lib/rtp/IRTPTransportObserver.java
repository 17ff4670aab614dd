/*
 * Callbacks a transport uses to pass received RTP and RTCP packets upward and signal ready RTP
 * data.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface IRTPTransportObserver {
	void OnRtcpPacketReceived(IRTPTransport aRTCPTransport, RTCPPacket aRTCPPacket);
	void OnRtpPacketReceived(IRTPTransport aRTPTransport, RTPPacket aRTPPacket);
	void RtpPacketReady ();
}
