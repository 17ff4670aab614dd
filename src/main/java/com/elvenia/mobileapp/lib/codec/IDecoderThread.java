package com.elvenia.mobileapp.lib.codec;

import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;

/**
 * Decoder stage fed RTP packets through addPacket. initializeDecoder takes the codec configuration
 * bytes and the video width and height, optionally with a renderer.
 */
public interface IDecoderThread
{

	public void addPacket(RTPPacket packet);

	public void packetReady();

	public void startThread();
	
	public int initializeDecoder(byte[] config, int width, int height);
	
	public int initializeDecoder(byte[] config, int width, int height, IVideoRenderer videoRenderer);
	
	public void setState(int state);
	
	public int initializeAudioDecoder(RTPPayloadFormat payloadFormat, int pktTime);
}
