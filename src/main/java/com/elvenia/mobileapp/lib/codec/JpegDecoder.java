/*
 * Reassembles snapshot images from received RTP packets and passes each finished JPEG to the
 * snapshot manager. addPacket queues packets and packetReady wakes run, which holds the object's
 * lock except while waiting. run strips the 12-byte RTP header and 7-byte snapshot header from
 * each packet, appends the remainder to one buffer, and on a marker packet splits off the caption.
 * setState(1) must precede startThread, or run exits at once.
 */
package com.elvenia.mobileapp.lib.codec;

import android.util.Log;

import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;
import com.elvenia.mobileapp.lib.streaming.SnapshotManager;

import java.io.UnsupportedEncodingException;
import java.util.Vector;

public class JpegDecoder extends Thread implements IDecoderThread {

	private static final String TAG = "JpegDecoder";
	/**
	 * The assembled caption-plus-image stream must stay below this size.
	 */
	private static final int MAX_JPEG_SIZE = 300000;   //300KBytes 
	private static final int SNAPSHOT_PACKET_HDR_SIZE = 7;
	private Vector<RTPPacket> m_JPEGPackets = new Vector<RTPPacket>(100);       // vector du buffer  
	private int     m_iPktNum = 0;                     // nb paquets dans m_JPEGPackets
	byte[] m_SnapBuffer = new byte[MAX_JPEG_SIZE];		// JPEG buffer
	int m_SnapBufferIdx = 0;
	SnapshotManager m_SnapshotManager = null;
	private int m_State = 0;
	
	private static JpegDecoder sJpegDecoder = null;
	
	private JpegDecoder(){}
	
	public static JpegDecoder getInstance()
	{
		if ( sJpegDecoder == null ) {
			sJpegDecoder = new JpegDecoder();	
		}
		return sJpegDecoder;
	}
	
	/**
	 * Any value other than 1 interrupts the thread, drops the singleton so getInstance builds a
	 * new one, and discards queued packets.
	 */
	public void setState(int How_to_process)
	{
		m_State = How_to_process;
		// state 1 means playing
		if (How_to_process == 1)
		{
			m_SnapshotManager = SnapshotManager.getInstance();					
		}
		else
		{
			try { interrupt(); } 
			catch (Exception e) {} 
			finally{ sJpegDecoder = null; }
			synchronized (this) {
				m_JPEGPackets.clear();            // clear packets not displayed
				m_iPktNum = 0;
			}
		}
	}
	
	public void startThread()
	{
		start();
	}
	
	public int initializeDecoder(byte[] config, int width, int height) 
	{
		return 0;
	}
	
	/**
	 * The lock is free to take only while run is waiting.
	 */
	public synchronized void addPacket(RTPPacket aPacket) 
	{
		m_JPEGPackets.add(aPacket);
		m_iPktNum+=1;
	}

	public  synchronized void packetReady()
	{
		  notify();
	}
	
	/**
	 * Reads a big-endian 16-bit length: bytes 0x01 0x02 give 258.
	 */
	public static int getCaptionSize(byte[] buffer, int offset)
	{
       
       int cbCaptionSize = 0;
       int _iOffset = offset;
       cbCaptionSize = (buffer[_iOffset++] & 0xff) << 8;
       cbCaptionSize =  cbCaptionSize | (buffer[_iOffset] & 0xff)   ;
	   return cbCaptionSize;
	}
	
	 public synchronized void run()
	    {

		 while (m_State == 1)
		 {
			 while (m_iPktNum > 0)
		 	{
			 	RTPPacket aPacket = m_JPEGPackets.remove(0);        //get the first packet received
			 	m_iPktNum-=1;            //Update the buffer size
		 	
			 	// Packets are appended in arrival order; the offset in the skipped header is not
			 	// read.
			 	int iSnapLen = aPacket.PayloadSize() - SNAPSHOT_PACKET_HDR_SIZE;
			 	if ( iSnapLen < 0 )
			 	{
			 		Log.e(TAG, "JPEG packet too short, payload size " + aPacket.PayloadSize());
			 		m_SnapBufferIdx = 0;
			 		continue;
			 	}
			 	// On overflow the partial image and every queued packet are dropped.
			 	if ( m_SnapBufferIdx + iSnapLen < MAX_JPEG_SIZE )
			 	{
			 		// skip the 12 byte RTP header and the snapshot header
			 		System.arraycopy(aPacket.data(), 12 + SNAPSHOT_PACKET_HDR_SIZE, m_SnapBuffer, m_SnapBufferIdx , iSnapLen);
			 		m_SnapBufferIdx+=iSnapLen;
			 		if (aPacket.Marker())
			 		{
			 			if ( m_SnapBufferIdx < JPEGEncoder.JPEGFrameHeaderSize )
			 			{
			 				Log.e(TAG, "JPEG snapshot too short " + m_SnapBufferIdx);
			 				m_SnapBufferIdx = 0;
			 				continue;
			 			}
			 			// The caption length sits at the start of the buffer because the first
			 			// packet carries it ahead of the image.
			 			int cbCaption = getCaptionSize(m_SnapBuffer, 0);
			 			if ( cbCaption < 0 || cbCaption > m_SnapBufferIdx - JPEGEncoder.JPEGFrameHeaderSize )
			 			{
			 				Log.e(TAG, "JPEG caption length invalid " + cbCaption);
			 				m_SnapBufferIdx = 0;
			 				continue;
			 			}
			 			String caption = null;
			 			
			 			try {
			 			
			 				caption = new String(m_SnapBuffer, JPEGEncoder.JPEGFrameHeaderSize, cbCaption, "UTF-8");
			 				} catch (UnsupportedEncodingException e) {
			 					e.printStackTrace();
			 				}
			 			
			 			// Example: 2011 buffered bytes with a 9-byte caption give a 2000-byte
			 			// image copied from index 11.
			 			byte[] image = new byte[m_SnapBufferIdx - (JPEGEncoder.JPEGFrameHeaderSize + cbCaption)]; 
			 			System.arraycopy(m_SnapBuffer, cbCaption + JPEGEncoder.JPEGFrameHeaderSize, image, 0, m_SnapBufferIdx - (JPEGEncoder.JPEGFrameHeaderSize + cbCaption));
			 			m_SnapshotManager.addSnapshot(image);
			 			m_SnapBufferIdx = 0;
			 		}
			 	}
			 	else
			 	{
			 	  Log.e(TAG, "JPEG  buffer is too small " + ", needed " + (m_SnapBufferIdx + iSnapLen));
			 	  m_SnapBufferIdx = 0;
			 	  m_JPEGPackets.clear();            // clear packets not displayed
			 	  m_iPktNum = 0;
			 	  break;
			 	}
		 	}
			 	
			 try
			 {
				// Releases the lock until packetReady notifies or an interrupt arrives, after
				// which the loop rechecks m_State.
				wait();   // wait as long as no RTP packet is received
			 }
			 catch (InterruptedException e) 
			 {
				e.printStackTrace();
			}
	}
	    }

	@Override
	public int initializeAudioDecoder(RTPPayloadFormat payloadFormat,int pkt_time)
	{
		return 0;
	}

	@Override
	public int initializeDecoder(byte[] config, int width, int height,
			IVideoRenderer videoRender) {
		return 0;
	}

}
