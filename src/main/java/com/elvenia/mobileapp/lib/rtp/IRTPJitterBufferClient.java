/*
 * Single entry point through which RTP packets are pushed to a consumer.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface IRTPJitterBufferClient {
	void pushRtpPacket(RTPPacket rtp);
}
