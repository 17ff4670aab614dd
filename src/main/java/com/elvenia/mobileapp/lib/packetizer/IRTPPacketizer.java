package com.elvenia.mobileapp.lib.packetizer;

import com.elvenia.mobileapp.lib.rtp.RTPPacket;

/**
 * Common interface for packetizers feeding an RTPSender. AAC, H264 and JPEG throw
 * UnsupportedOperationException from sendBufferOverRtp.
 */
public interface IRTPPacketizer {

	public void start(); // start RTCP report

	public void hasViewer(boolean has_viewer);

	public void sendRTPPacket(RTPPacket packet); // transfer RTP packet to
													// RTPSender

	public void sendBufferOverRtp(byte[] buffer, int filled);
}
