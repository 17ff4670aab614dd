package com.elvenia.mobileapp.lib.codec;

import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;

/**
 * Decoder stage fed RTP packets through addPacket. initializeDecoder takes parameter set bytes and
 * their length, optionally with a renderer.
 */
public interface IDecoderThread
{

	public void addPacket(RTPPacket packet);

	public void packetReady();

	public void startThread();
	
	public int initializeDecoder(byte[] sps, int spsLen, int format);
	
	public int initializeDecoder(byte[] sps, int spsLen, int format, IVideoRenderer iVideoRenderer);
	
	public void setState(int state);
	
	public int initializeAudioDecoder(RTPPayloadFormat rtppf, int set_state);
}
