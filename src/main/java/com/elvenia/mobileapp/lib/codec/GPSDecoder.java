package com.elvenia.mobileapp.lib.codec;

import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;
import com.elvenia.mobileapp.lib.streaming.GPSManager;

import java.util.Vector;

/** This class decodes Global Positioning System (GPS) packets. In the real streaming 
 * usage, GPS packets have to be passed to this class packetwise to the function 
 * addPacket().
 * */
public class GPSDecoder extends Thread implements IDecoderThread {
	private static final String TAG = "GPSDecoder";
	private static GPSDecoder sGPSDecoder = null;

	/** A packet holder for incoming GPS packets. */
	private Vector<RTPPacket> m_GPSPackets = new Vector<RTPPacket>(5);
	/** The number of pending packets. */
	int m_iPktNum = 0;
	/** The manager that receives the GPS coordinates. */
	private GPSManager m_GPSManager = GPSManager.getInstance();
	/** The state of this decoder. */
	private int m_State = 0;
	
	/**
	 * Private constructor needed to avoid instantiation.
	 */
	private GPSDecoder() {
	}
	
	/**
	 * Creates the unique object of the decoder thread.
	 * @return either returns a new GPSDecoder object or the pointer to the already 
	 * 			created instance
	 */
	public static GPSDecoder getInstance() {
		if (sGPSDecoder == null) {
			sGPSDecoder = new GPSDecoder();
		}
		return sGPSDecoder;
	}
	
	/**
	 * Starts the decoding thread.
	 */
	@Override
	public void startThread() {
		start();
	}
	
	/**
	 * Sets the state of this GPSDecoder thread. Once a state is being set to IDLE (0), 
	 * the thread and all related resources are being terminated.
	 */
	@Override
	public void setState(int state) {
		/* set current state of decoding thread */
		m_State = state;
		
		/* handle exit condition */
		if (m_State == 0) {
			try {
				/* interrupt the decoding thread if there is any */
				interrupt();
			} catch (Exception e) {
				/* ignored */
			} finally {
				/* set the singleton pointer of this decode thread to null */
				sGPSDecoder = null;
			}
			
			/* clear any packet that has not been decoded so far */
			synchronized (this) {
				m_GPSPackets.clear();
				m_iPktNum = 0;
			}
		}
	}
	
	/**
	 * Passes GPS packets based on a RTPPacket object. By now, there is no 
	 * mechanism to decline packets.
	 */
	@Override
	public synchronized void addPacket(RTPPacket aPacket) {
		/* add incoming packet to packet vector */
		m_GPSPackets.add(aPacket);
		/* increment number of pending GPS packets */
		m_iPktNum++;
		/* notify run() method  */
		notify();
	}
	
	/**
	 * Notifies the run() method about the availability of a new packet to decode.
	 */
	@Override
	@SuppressWarnings("unused")
	public synchronized void packetReady(){
		/* if new GPS packet arises, notify run() to decode it */
		notify();
	}
	
	/**
	 * The actual implementation of this thread whose task will be to decode GPS 
	 * packets from the GPS stream received by any streaming mechanism.
	 */
	@Override
	public synchronized void run() {
		RTPPacket aPacket;

		/* run GPSDecoder as long as no IDLE state is pending */
		while (m_State == 1) {

			/* check for packet availability*/
			while (m_iPktNum > 0) {
				/* load packet from data structure */
				aPacket = m_GPSPackets.remove(0);
				
				/* decrement number of pending packets */
				m_iPktNum--;
				
				int Val = 0;
				int ValIndex = 0;
				boolean checkPayloadSize = true;

				int iPayloadSize = Math.min(12 + aPacket.PayloadSize(), aPacket.data().length);
				int iPayloadIdx = 12;
				
				double iLatitude = 0;
				double iLongitude = 0;
				
				/* process the single GPS data samples */ 
				while (iPayloadIdx + 2 <= iPayloadSize) {								
					/* determine GPS data type */
					String tagType = "not set";
					switch(aPacket.data()[iPayloadIdx++]) {
					case 0x01:
						tagType = "latitude";
						break;
					case 0x02:
						tagType = "longitude";
						break;
					default:
						break;
					}
					/* determine GPS data value length */
					switch(aPacket.data()[iPayloadIdx++]) {
					case 4:
						if (iPayloadIdx + 4 > iPayloadSize) {
							/* truncated value: skip the rest of the packet */
							iPayloadIdx = iPayloadSize;
							checkPayloadSize = false;
							break;
						}
						ValIndex = iPayloadIdx;
						Val = getGPSData(aPacket.data(), ValIndex);
						iPayloadIdx += 4;
						break;
					case 8:
						if (iPayloadIdx + 4 > iPayloadSize) {
							/* truncated value: skip the rest of the packet */
							iPayloadIdx = iPayloadSize;
							checkPayloadSize = false;
							break;
						}
						ValIndex = iPayloadIdx;
						Val = getGPSData(aPacket.data(), ValIndex);
						iPayloadIdx += 8;
						break;
					default:
						/* unknown length: skip the rest of the packet */
						iPayloadIdx = iPayloadSize;
						checkPayloadSize = false;
						break;
					}
					
					if (checkPayloadSize) {
						if (tagType.equals("latitude")) {
							iLatitude = (Val/36.0)/(10*1000);
						} else if (tagType.equals("longitude")) {
							iLongitude = (Val/36.0)/(10*1000);
						}
					}
				}
				
				/* consider any invalid coordinate system; this is why 
				 * 0.0 must be not a valid coordinate system in some region */
				if (iLatitude == 0.0 || iLongitude == 0.0) {
					/* invalid coordinates are ignored */
				} else {
					/* pass the new GPS coordinates to the GPS manager */
					m_GPSManager.setNewCoordinates(iLatitude, iLongitude);
				}
			}
			
			/* sleep until next GPS packet arises */
			try {
				wait();
			} catch (InterruptedException e) {
				e.printStackTrace();
				break;
			}
		}
	}

	public static int getGPSData(byte[] src, int idx) {
		return ((src[idx] & 0xFF) << 24) | ((src[idx+1] & 0xFF) << 16) |
        ((src[idx+2] & 0xFF) << 8) | (src[idx+3] & 0xFF);
	}

	@Override
	public int initializeDecoder(byte[] config, int iWidth, int iHeight) {
		return 0;
	}

	@Override
	public int initializeAudioDecoder(RTPPayloadFormat payloadFormat, int pkt_time) {
		return 0;
	}

	@Override
	public int initializeDecoder(byte[] config, int iWidth, int iHeight,
			IVideoRenderer videoRenderer) {

		return 0;
	}
}
