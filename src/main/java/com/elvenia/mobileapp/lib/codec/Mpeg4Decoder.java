/*
 * Reassembles MPEG-4 video frames from RTP packets and decodes them through native FFmpeg code
 * into RGB 565 bitmaps handed to the Rendering thread. One shared instance comes from getInstance;
 * initializeDecoder must run before the thread starts so the renderer and frame size are set, and
 * setState(1) must precede startThread because run loops only while the state is 1. Packets are
 * appended by addPacket and the thread is woken by packetReady. setState(0) stops and joins the
 * thread and drops the shared instance.
 */
package com.elvenia.mobileapp.lib.codec;

import android.graphics.Bitmap;

import com.elvenia.mobileapp.lib.Rendering;
import com.elvenia.mobileapp.lib.data.BitmapFrame;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;

import java.util.Vector;

public class Mpeg4Decoder extends Thread implements
		IDecoderThread {
	private static final String TAG = "Mpeg4Decoder";
	/**
	 * Capacity of the reassembly buffer; a frame whose payloads exceed it is discarded.
	 */
	private static final int VIDEO_BUFFER_SIZE = 40000;
	
	// JNI interface
	private static native int naInitMpeg4Decoder(byte[] aStartCodes, int aStartCodesSize); // call once to initialize
	private static native void naCloseMpeg4Decoder(); // call at end to close decoder

	private static native int naMpeg4DecodeFrame(Bitmap pBitmap, byte[] pYUV, int aInputSize);
	
	// Connect to the FFMpeg library
	static { 
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-codec");
	}

	private static Mpeg4Decoder sMpeg4Decoder = null;
	
	// Queues of pending packets to process
	private byte[] m_PendingVideoFrame;
	private int m_PendingVideoIdx;
	/**
	 * Set when any packet of the current frame could not be copied; the frame is then thrown away
	 * at its marker packet.
	 */
	private boolean m_PendingVideoFrameIncomplete;
	private Vector<RTPPacket> m_VideoPackets;
	
	public boolean m_bVideoDecoderClosing; 
	public boolean m_bVideoDecoding;
	
	private int m_VideoWidth;
	private int m_VideoHeight;

	private long m_LastRTPTimestamp;
	
	private Rendering m_RenderingThread;
	private int m_State;
	
	private Mpeg4Decoder(){
		m_VideoPackets = new Vector<RTPPacket>(50);
		
		m_bVideoDecoderClosing = false;
		m_bVideoDecoding = false;
		
		m_PendingVideoFrame = new byte[VIDEO_BUFFER_SIZE];
		m_PendingVideoIdx = 0;
		m_PendingVideoFrameIncomplete = false;
		
		m_VideoWidth = 420;
		m_VideoHeight = 240;

		m_LastRTPTimestamp = -1;
		
		m_RenderingThread = null;
		m_State = 0;
	}
	
	/**
	 * Lazily creates the shared instance; after setState(0) clears it, the next call makes a fresh
	 * decoder and thread.
	 */
	public static Mpeg4Decoder getInstance(){
		if (null == sMpeg4Decoder){
			sMpeg4Decoder = new Mpeg4Decoder();;
		}
		
		return sMpeg4Decoder;
	}
	
	@Override
	public void addPacket(RTPPacket aPacket) {
		m_VideoPackets.add(aPacket);
	}
	
	@Override
	public synchronized void packetReady() {
		// Wakes run from its wait; run releases this monitor while waiting, so this call can take
		// it.
		notify();
	}
	
	@Override
	public void startThread() {
		start();
	}
	
	@Override
	public void setState(int aState) {
		m_State = aState;
	
		if (m_State == 0){
			m_bVideoDecoderClosing = true;
			interrupt(); // out of its wait for packets, as H264Decoder's
	
			try {
				// Waits for run to leave its loop and close the native decoder before the instance
				// is discarded.
				join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			finally{
				sMpeg4Decoder = null;				
			}
			
			m_VideoPackets.clear();
		}
	}
	
	@Override
	public int initializeDecoder(byte[] codecConfig, int width, int height) {
		int result = naInitMpeg4Decoder(codecConfig, codecConfig.length);

		// The codec config is prepended to the first frame's buffer only if it fits.
		if (codecConfig.length <= m_PendingVideoFrame.length - m_PendingVideoIdx) {
			System.arraycopy(codecConfig, 0, m_PendingVideoFrame, m_PendingVideoIdx, codecConfig.length);
			m_PendingVideoIdx += codecConfig.length;
		}
		
		m_RenderingThread = Rendering.getInstance();
		
		m_VideoWidth = width;
		m_VideoHeight = height;
		
		return result;
	}
	
	@Override
	public synchronized void run() {
		while(m_State == 1) {
			while (m_VideoPackets.size() > 0){
				RTPPacket aPacket = m_VideoPackets.remove(0);
				
				boolean marker = aPacket.Marker();
				
				byte[] packetData = aPacket.data();
				int payloadSize = aPacket.PayloadSize();
				// The payload begins after the 12-byte fixed RTP header; with 39000 bytes pending,
				// a 1500-byte payload would exceed the 40000-byte buffer and marks the frame
				// incomplete.
				if (packetData != null && payloadSize >= 0
						&& payloadSize <= packetData.length - 12
						&& payloadSize <= m_PendingVideoFrame.length - m_PendingVideoIdx) {
					System.arraycopy(packetData, 12, m_PendingVideoFrame, m_PendingVideoIdx, payloadSize);
					m_PendingVideoIdx += payloadSize;
				} else {
					m_PendingVideoFrameIncomplete = true;
				}
								
				if (marker && m_PendingVideoFrameIncomplete){
					m_PendingVideoIdx = 0;
					m_PendingVideoFrameIncomplete = false;
				} else if (marker){
					m_bVideoDecoding = true;

					// A new bitmap per frame, sized from initializeDecoder or the 420x240 default.
					Bitmap pBitmap = Bitmap.createBitmap(m_VideoWidth, m_VideoHeight, Bitmap.Config.RGB_565);					
					int got_pic = naMpeg4DecodeFrame(pBitmap, m_PendingVideoFrame, m_PendingVideoIdx);

					m_bVideoDecoding = false;
					
					if (got_pic != 0)
						m_RenderingThread.newFrameReady(new BitmapFrame(pBitmap, aPacket.getPresentationTimeStamp()));
					
					m_PendingVideoIdx = 0;
				}
			}
			
			try {
				// Releases the monitor so packetReady can notify; setState(0) interrupts this
				// wait, after which the state check ends the loop.
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}

		// Only a stop through setState(0) closes the native decoder here.
		if (m_bVideoDecoderClosing){
			naCloseMpeg4Decoder();
			m_VideoPackets.clear();
			m_bVideoDecoderClosing = false;
		}
	}

	@Override
	public int initializeAudioDecoder(RTPPayloadFormat payloadFormat, int pkt_time) {
		// no-op
		return 0;
	}

	@Override
	public int initializeDecoder(byte[] codecConfig, int width, int height, IVideoRenderer videoRenderer) {
		// no-op
		return 0;
	}
}
