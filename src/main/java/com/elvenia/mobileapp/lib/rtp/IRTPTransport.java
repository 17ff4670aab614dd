/*
 * Moves RTP and RTCP packets: incoming ones arrive through callbacks, outgoing RTP goes through
 * sendRTPPacket, and queued raw data is drained with pop.
 */
package com.elvenia.mobileapp.lib.rtp;

import com.elvenia.mobileapp.lib.chat.ChatClient;

public interface IRTPTransport {

	void onRtpPacketReceived(RTPPacket rtp);
	void onRtcpPacketReceived(RTCPPacket rtcp);
	
	boolean sendRTPPacket(RTPPacket rtpPacket);
	byte[] pop();
	int getQueueSize();
	void purge();

	void stop();
	int getRTPStreamID();
	int getRTCPStreamID();
	void addChatClient(ChatClient chatClient);

}
