/*
 * Stream-side contract holding sync info, latency and timestamp offset; RTCP reports its socket
 * state and errors to it.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface IRTPStreamReceiver {
	String getName();
	void onHandleSync(RtpStreamSyncInfo syncInfo);
	RtpStreamSyncInfo getSyncInfo();
	void setStreamLatency(long latency);
	long getStreamLatency();
	void setStreamTimeStampOffset(long offset, boolean force);
	
	void onStreamStateUpdate(int port, boolean connected);
	void resetStream();
	void onError();
	
}
