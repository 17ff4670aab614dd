/*
 * Decodes AAC audio from RTP packets with a native library and passes the PCM samples to whichever
 * of an AudioTrack, an IAudioRenderer and a chained ICodecThread are set. A producer calls
 * addPacket then packetReady. On this object's own thread, run takes packets oldest first while
 * m_State is 1, waits on the monitor when the queue is empty, reads each packet's AU-header
 * section and decodes one access unit. setState(1) has to come before start or run ends at once;
 * setState(0) interrupts the thread, which then closes the decoder.
 */
package com.elvenia.mobileapp.lib.codec;

import android.media.AudioTrack;
import android.os.Handler;
import android.util.Log;

import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.data.AudioFrame;
import com.elvenia.mobileapp.lib.data.PcmMediaBuffer;
import com.elvenia.mobileapp.lib.debugutils.FileDataLogger;
import com.elvenia.mobileapp.lib.renderer.IAudioRenderer;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class AACDecoder extends Thread implements IDecoderThread{
	/** Log Tag */
	private static final String LOG_TAG = AACDecoder.class.getSimpleName();
	/** Debug Flag **/
	private static final boolean DEBUG = true;

	static {
		/** FFMPEG codec lib for decoding on android platform **/
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-codec");
	}
	
	/**
	 * Single shared decoder; setState(0) clears it so the next getInstance builds a new thread
	 * object, since a Thread cannot be started twice.
	 */
	private static AACDecoder sAACDecoder = null;
	private final AtomicBoolean started = new AtomicBoolean(false);
	
	private int m_State;
	private Handler m_Handler = null;
	private AudioTrack m_AudioTrack = null;
	private IAudioRenderer audioRenderer = null;
	private ICodecThread m_AudioCodecThread = null;
	/**
	 * Reused output buffer for every decoded frame, overwritten by each naDecodeAacFrame call.
	 */
	private short[] m_PendingAudioFrame = new short[16384];
	/**
	 * Packet queue; m_iPktNum counts its entries, and both change only under the instance lock.
	 */
	private Vector<RTPPacket> m_AudioPackets = new Vector<RTPPacket>(32);
	private int m_iPktNum = 0;

	// AU= Access Unit
	int m_IndexBits = 3;
	/**
	 * AU-header field widths in bits; initializeAudioDecoder replaces the defaults for
	 * mpeg4-generic streams.
	 */
	int m_IndexDeltaBits = 3;
	int m_UnitSizeBits = 13;
	byte[] m_Config = null;

	private static native int naInitAacDecoder(byte[] config, int configSize);
	private static native int naDecodeAacFrame(byte[] media, int mediaSize,
			short[] outdata, int outdataSize);

	private static native void naCloseAacDecoder();

	FileDataLogger mFileDataLogger;
	
	//for debugging
	private boolean writeInFile = false;
	
	/**
	 * -1 means no frame has reached the renderer yet, which turns off loss compensation for the
	 * first packet.
	 */
	private long m_lLastExtendedSequence = -1;
	private long m_lLastTimestamp = -1;

	private AACDecoder() {
		setName("AACDecoder");
		
		m_State = 0;
		if (writeInFile)
			mFileDataLogger = new FileDataLogger("/mviewRecording/test.rtp");
	}

	@Override
	public synchronized void start() {
		// getAndSet lets start and startThread be called repeatedly while starting the thread only
		// once, instead of throwing IllegalThreadStateException.
		if(!started.getAndSet(true)){
			super.start();
		}
	}

	public static AACDecoder getInstance() {
		if (sAACDecoder == null)
			sAACDecoder = new AACDecoder();
		return sAACDecoder;
	}

	public void setup(Handler aHandler) {
		m_Handler = aHandler;
	}

	public void setup(Handler aHandler, AudioTrack audioTrack) {
		m_Handler = aHandler;
		m_AudioTrack = audioTrack;
	}

	public void setup(Handler aHandler, IAudioRenderer audioRenderer) {
		m_Handler = aHandler;
		this.audioRenderer = audioRenderer;
	}

	public void chainCodec(ICodecThread aCodec) {
		m_AudioCodecThread = aCodec;
	}

	@Override
	public synchronized void setState(int aState) {
		m_State = aState;
		if (DEBUG) Log.d(LOG_TAG, "Audio change state " + m_State);
		// State 0 ends the decoder: the interrupt wakes a run loop blocked in wait so it can see
		// the new state and leave.
		if (m_State == 0) {
			try {
				interrupt();
			} catch (Exception e) {

			} finally {
				sAACDecoder = null;
			}
		}
		// Any state change drops the queued packets.
		m_AudioPackets.clear();
		m_iPktNum = 0;
	}

	private void stopDecoder() {
		if (writeInFile)
			mFileDataLogger.close();
		naCloseAacDecoder();
		m_AudioTrack = null;
		audioRenderer = null;
		m_AudioCodecThread = null;
	}

	@Override
	public synchronized void addPacket(RTPPacket aPacket) {
		m_AudioPackets.add(aPacket);
		m_iPktNum++;
	}

	@Override
	public synchronized void packetReady() {
		// Wakes the run loop waiting on this monitor for a new packet.
		notify();
	}

	@Override
	public void startThread() {
		start();
	}

	@Override
	public int initializeAudioDecoder(RTPPayloadFormat payloadFormat, int pkt_time) {
		if (DEBUG) Log.d(LOG_TAG, "Audio payloadFormat.Encoding() " + payloadFormat.Encoding());
		int retOK = 0;
		// Only mpeg4-generic payloads read the fmtp parameters; other encodings keep the current
		// widths and m_Config.
		if (payloadFormat.Encoding().toLowerCase().contains("mpeg4-generic")) {
			String atts = "";
			int sizelength = 13;
			int indexlength = 3;
			int indexdeltalength = 3;

			if (payloadFormat.getParameter().containsKey("mode")) {
				atts = payloadFormat.getParameter().get("mode");
			}
			if (payloadFormat.getParameter().containsKey("sizelength")) {
				atts = payloadFormat.getParameter().get("sizelength");
				sizelength = Integer.parseInt(atts);
			}
			if (payloadFormat.getParameter().containsKey("indexlength")) {
				atts = payloadFormat.getParameter().get("indexlength");
				indexlength = Integer.parseInt(atts);
			}
			if (payloadFormat.getParameter().containsKey("indexdeltalength")) {
				atts = payloadFormat.getParameter().get("indexdeltalength");
				indexdeltalength = Integer.parseInt(atts);
			}
			if (payloadFormat.getParameter().containsKey("config")) {
				atts = payloadFormat.getParameter().get("config");
				m_Config = StringUtils.StringToHexVal(atts);
			}
			m_IndexBits = indexlength;
			m_IndexDeltaBits = indexdeltalength;
			m_UnitSizeBits = sizelength;
			if (DEBUG) Log.d(LOG_TAG, "AU-size " + m_UnitSizeBits + " AU-Index "
					+ m_IndexBits + " AU-IndexDelta " + m_IndexDeltaBits);
		}
		// Without a config the native decoder is not initialised and 0 is returned.
		if (m_Config != null)
			retOK = naInitAacDecoder(m_Config, m_Config.length);

		return retOK;
	}

	@Override
	public int initializeDecoder(byte[] mConfig, int nw, int nh) {
		return naInitAacDecoder(mConfig, mConfig.length);
	}
	
	@Override
	public int initializeDecoder(byte[] mConfig, int nW, int mH,
			IVideoRenderer videoRenderer) {
		return 0;
	}

	private synchronized RTPPacket getPacket() {
		RTPPacket u = null;

		// Removes the oldest packet; returns null when the queue is empty.
		if ( m_iPktNum > 0 ) {
			--m_iPktNum;
			u = m_AudioPackets.remove(0);
		}
		return u;
	}

	public void run() {
		int iNumRawBytes;
		int iAuLength;
		int iNumHeaderBits;

		int iHeaderBits;
		int iSeqNumOld = -1;
		int mDiffSeqNum;
		RTPPacket lPkt = null;
		byte[] iAacFrame;
		int mhha, mhhb;

		while (m_State == 1) {
			try {
				synchronized (this) {
					lPkt = getPacket();
					if (null == lPkt) {
						// After waking, lPkt is still null, so the check below restarts the loop
						// to fetch the packet.
						wait();
					}
				}
			} catch (InterruptedException ignore) {
				ignore.printStackTrace();
			}
			if (null == lPkt) {
				continue;
			}
			if ( writeInFile )
				mFileDataLogger.write(lPkt.data(), 0, lPkt.data().length);

		    // A sequence gap is only logged here; compensation happens in the renderer path.
		    if ((iSeqNumOld != -1) && (lPkt.SequenceNum() != iSeqNumOld + 1)) 
		    {		    	
		    	mDiffSeqNum = (lPkt.SequenceNum() - iSeqNumOld);
		    	if (DEBUG) Log.d(LOG_TAG, mDiffSeqNum + " Packet Dropped: ");
		    }
		    iSeqNumOld = lPkt.SequenceNum();		  

			int rtpHeaderSize = RTPPacket.RTP_PACKET_MIN_HEADER_SIZE; 
			
			iNumRawBytes = lPkt.data().length; // # bytes in the packet
			iNumRawBytes -= rtpHeaderSize; // calculate the # bytes of actual data
			
			// At least four payload bytes are needed: two for AU-headers-length and two for the
			// first AU header.
			if (iNumRawBytes < 4) {
				if (DEBUG) Log.d(LOG_TAG, " Dropped: payload_size " + iNumRawBytes);
				continue;
			}
			
			// Turns the signed byte into 0..255, e.g. -16 becomes 240.
			if (lPkt.data()[rtpHeaderSize] >= 0)
				mhha = lPkt.data()[rtpHeaderSize];
			else
				mhha = 256 + lPkt.data()[rtpHeaderSize];

			if (lPkt.data()[rtpHeaderSize+1] >= 0)
				mhhb = lPkt.data()[rtpHeaderSize+1];
			else
				mhhb = 256 + lPkt.data()[rtpHeaderSize+1];

			// Example: bytes 0x00 0x10 give 16 header bits, exactly one header of a 13-bit size
			// plus a 3-bit index with the defaults.
			iHeaderBits = mhha << 8;
			iHeaderBits |= mhhb; // AU-headers-length in bits (first 2 bytes of payload)

			long totalBits = m_UnitSizeBits+m_IndexBits;
			// More header bits than one AU header means several AUs in the packet. Such a packet
			// is dropped.
			if (totalBits < (iHeaderBits))
				continue;

			//single unit packet
			int sizeLngth = m_UnitSizeBits;

			int hb1 = lPkt.data()[rtpHeaderSize+2];
			int lb1 = lPkt.data()[rtpHeaderSize+3];
			
			int hb = (hb1 >= 0)?hb1:256+hb1;
			int lb = (lb1 >= 0)?lb1:256+lb1;
			
			if (sizeLngth > 8) 
			{
				// AU-size is the top sizeLngth bits of these two bytes; with 13, hb 0x0A and lb
				// 0x28 give (0x0A << 5) | (0x28 >> 3) = 320 | 5 = 325 bytes.
				iAuLength = hb << (sizeLngth-8);
				iAuLength |= (lb >> (16-sizeLngth));
			} else 
			{
				iAuLength =  lPkt.data()[rtpHeaderSize+2] >> 8-m_UnitSizeBits;
			}
			
			// AU-headers-length field plus AU headers, in bytes
			iNumHeaderBits = (iHeaderBits / 8) + 2;
			

			// A size that does not fit in the payload also drops the packet.
			if (iAuLength < 0 || iNumRawBytes < (iAuLength + iNumHeaderBits)) {
				if (DEBUG) Log.d(LOG_TAG, " Failed: payload_size " + iNumRawBytes + " framesize + header "+(iAuLength + iNumHeaderBits));
				continue;
			}

			// The AU starts after the RTP header and iNumHeaderBits bytes, e.g. 16 header bits put
			// it 4 bytes into the payload.
			iAacFrame = new byte[iAuLength];
			System.arraycopy(lPkt.data(), rtpHeaderSize+iNumHeaderBits,
					iAacFrame, 0, iAuLength);
			int iSoundLen = naDecodeAacFrame(iAacFrame, iAuLength,
					m_PendingAudioFrame, 0);
			// naDecodeAacFrame yields the sample count; nothing is delivered when it is not
			// positive or when no Handler was set through setup.
			if (iSoundLen > 0 && m_Handler != null) {
				if (m_AudioTrack != null)
					m_AudioTrack.write(m_PendingAudioFrame, 0, iSoundLen);
				
				if (audioRenderer != null) {
					//check for packet loss - can we compensate?
					if (m_lLastExtendedSequence != -1 &&
							m_lLastExtendedSequence < lPkt.getExtendedSequence() &&
							Math.abs(m_lLastTimestamp - lPkt.getPresentationTimeStamp()) < 1000000000)
					{
						// Example: last extended sequence 10 and current 13 give 2 filler frames,
						// each of iSoundLen and built with the previous timestamp, queued before
						// the real frame. This runs only when the sequence advanced and the
						// timestamps are less than 1000000000 apart.
						long lNoOfMissedPackets = lPkt.getExtendedSequence() - 
								(m_lLastExtendedSequence + 1);
						if (lNoOfMissedPackets > 0)
							if (DEBUG) Log.d(LOG_TAG, "Compensating for " +lNoOfMissedPackets+ " missing packets.");
						while (lNoOfMissedPackets-- > 0) {
							audioRenderer.enqueueAudioBuffer(new AudioFrame(iSoundLen, m_lLastTimestamp));
						}
					}
					audioRenderer.enqueueAudioBuffer(
							new AudioFrame(m_PendingAudioFrame,
								iSoundLen, lPkt.getPresentationTimeStamp()));

					// These are updated only on the renderer path, so they track what the renderer
					// has received.
					m_lLastExtendedSequence = lPkt.getExtendedSequence();
					m_lLastTimestamp = lPkt.getPresentationTimeStamp();
				}

				if (m_AudioCodecThread != null) {
					// Copied because the next decode overwrites m_PendingAudioFrame.
					short[] rawAudio = new short[iSoundLen];
					System.arraycopy(m_PendingAudioFrame, 0, rawAudio, 0,
							iSoundLen);
					PcmMediaBuffer tmpAudioBuf = new PcmMediaBuffer(rawAudio);
					m_AudioCodecThread.enqueueMediaBuffer(tmpAudioBuf);
					m_AudioCodecThread.bufferReady();
				}
			}
		}
		// Reached once m_State leaves 1; closes the native decoder and drops all sinks.
		stopDecoder();
	}
}
