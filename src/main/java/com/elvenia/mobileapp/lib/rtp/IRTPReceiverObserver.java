/*
 * Callbacks carrying sender-report packets from a receiver and synchronisation info for a stream.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface IRTPReceiverObserver {
	void onRTCPSenderReportReceived(RTPReceiver aReceiver, RTCPPacket aPacket);
	void onHandleSync(IRTPStreamReceiver stream, RtpStreamSyncInfo syncInfo);
}
