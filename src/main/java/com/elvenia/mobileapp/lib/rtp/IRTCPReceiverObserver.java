/*
 * Receives the sender report that RTCP parses from an incoming sender-report packet.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface IRTCPReceiverObserver {
	void onRTCPSenderReportReceived(RTCPSenderReport streamReport);
}
