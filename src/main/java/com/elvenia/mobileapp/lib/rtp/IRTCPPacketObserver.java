/*
 * Callback through which a received RTCP packet is handed to its handler.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface IRTCPPacketObserver {
	void onRTCPPacketReceived(RTCPPacket aPacket);
}
