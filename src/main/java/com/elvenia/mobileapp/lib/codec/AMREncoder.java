package com.elvenia.mobileapp.lib.codec;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Singleton that captures 8 kHz mono 16-bit PCM and encodes it in blocks of 12 AMR frames of 160
 * samples (1920 samples, 240 ms). Each block is sent as octet-aligned RTP packets with one CMR
 * byte and 12 ToC bytes.
 */
public class AMREncoder{
	private static final String TAG = "AudioProcessing";
	//
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-codec");
	}
	private native static int naInitAmrEncoder();
	private native static int naEncodeAmrFrame(short[] PcmData, byte[] nAmrData);
	private native static void naCloseAmrEncoder();
	//	
	public static String    OctetAlignment = "octet-align";
    public static String    Interleaving = "interleaving";
    public static String    Channels = "channels";
    //
    public static int[]     AMRBlockSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Holds one block's encoded output: 12 frames of at most 32 bytes each is 384 bytes.
     */
    private static final int AUDIO_BUFFER_SIZE = 1000;

    private static int AMRFrameSize = 160;
    private static int AMREncodedFrameSize = 32;
	/**
	 * With 31-byte frames a packet payload is 1 + 12 + 12 × 31 = 385 bytes, which fits the
	 * 512-byte m_AmrPacketBuffer.
	 */
	public static final int AMR_FRAMES_PER_PACKET = 12;
	
	//
	private static AMREncoder instance = null; 

	/**
	 * @return the shared encoder instance
	 */
	public static AMREncoder getInstance(){
		if (instance == null){
			instance = new AMREncoder();
		}
		return instance;
	}
	
    public int     m_RequestReadSize = 1000;

	// Allow audio encoder to mute the outcoming voice data
	public boolean m_bMuteAudio = false;

	// RTP Sequence number
	protected int m_Sequence = 0;
	
	/**
	 * Fill <tt>short</tt> array with a <tt>short</tt> value 
	 * 
	 * @param array to be filled with the specified value
	 * @param value <tt>short</tt> value to fill the <tt>array</tt> with
	 */	
	public static void shortfill(short[] array, int value) {
	    // Fills by doubling, copying 1, 2, 4 … elements from the filled prefix. Ten elements take
	    // copies of 1, 2, 4 and 2. An empty array is left unchanged.
	    int len = array.length;
	    if (len > 0)
	        array[0] = (short) value;
	    for (int i = 1; i < len; i += i)
	    	System.arraycopy( array, 0, array, i, ((len - i) < i) ? (len - i) : i );
	}

	/**
	 * encoding stays true while a captured block is pending in the encoder thread, and encode()
	 * drops new blocks until it is reset. newframe tells the encoder thread a block is in
	 * m_AudioPCMBuffer.
	 */
	boolean encoding = false;
	boolean newframe = false;
	boolean recorderStarted = false;
	
	private int MAX_PACKET_SIZE = 800;
	private byte[] dump_header = new byte[]{'#', '!', 'A', 'M', 'R', '\n'};
	
	// RTP Audio stuff
	private byte[]  m_HeaderToC = new byte[AMR_FRAMES_PER_PACKET];
	private int     m_AmrFrameCnt = 0; 
	private byte[]  m_AudioBuffer = new byte[AUDIO_BUFFER_SIZE];

	private short[] m_AmrFrameBuffer = new short[AMRFrameSize];
	private short[] m_AudioMicBuffer = null;
	private short[] m_AudioPCMBuffer = new short[AMRFrameSize*AMR_FRAMES_PER_PACKET];
	private byte[]  m_AmrPacketBuffer = new byte[512];
	private byte[]  m_AmrFrame = new byte[AMREncodedFrameSize];   // Bigger than necessary 
    private AudioRecord m_MicRecord = null;
    private int     m_iRawBufferSize = 0;

	private int    m_iReadIdx = 0;
	private int    m_iWriteIdx = 0; 
	private int    m_iAudioIdx = 0;
	private int	   m_iAmrPacketBufIdx = 0;  // Index for creating packet buffer into RTP packet
	
	private FileOutputStream m_LocalFile = null;
	private FileOutputStream m_LocalRawAudioFile = null;
	private boolean			 writeInFile = false;
	private boolean          writeRawAudioToFile = false;
	private boolean			 writeInFileStart = false;
	
	// Turn ON/OFF the audio encoder
    private boolean m_EncodingActive = false;
    private int     m_Codec;
	private RTPSender m_RTPSender = null;
	private long      m_NTPTimeSec  = 0;
	private long      m_NTPTimeFracSec  = 0;
	// Number of viewers
	private int		  m_iViewer = 0;
	private long      m_iTimestamp = 0; 
	private long      m_DiffTimeInMilli = 0;
	private long      m_LastFrameTimeInMilli = 0;
	// Encoder thread
	//
	private EncoderThread m_EncoderThread = null;
	//
	private Thread m_RecorderThread = null;

	protected AMREncoder() {
		if (writeInFile){
			try {
				File file = new File("/sdcard/mviewRecording/test.amr");
				m_LocalFile = new FileOutputStream(file);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Return the support of the frame receiving
	 * 
	 * @return boolean if the framerate is supported or not.
	 */
	public boolean framerateSupported(){
		// True only after the capture thread has created the recorder and until it is released.
		return (m_MicRecord != null);
	}
	
	/**
	 * Start Capturing audio from microphone at the specify sampling rate
	 */
	public void startListenToMicrophone(){
		if (!recorderStarted){
			m_RecorderThread = new Thread()
			{
				@Override
				public void run()
				{
					this.setName( "AMREncoder - Audio Capture Thread" );
					
					if (writeRawAudioToFile){
						try {
							File file = new File("/sdcard/mviewRecording/micAudio.pcm");
							m_LocalRawAudioFile = new FileOutputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					
					// 8 kHz, mono, 16 bit PCM
					int minSize = AudioRecord.getMinBufferSize( 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT );
		            // getMinBufferSize returns a negative error code on failure. In that case no
		            // recorder is created and the thread just ends.
		            if( minSize > 0 ) {
		                // Initialize the mic recorder
		                m_iRawBufferSize = minSize * 10;  // Larger buffer it's better
		                // The floor of 1920 keeps one full block inside m_AudioMicBuffer.
		                if( m_iRawBufferSize < (AMRFrameSize * AMR_FRAMES_PER_PACKET))
		                	m_iRawBufferSize = (AMRFrameSize * AMR_FRAMES_PER_PACKET);
		                //
		                m_AudioMicBuffer = new short[m_iRawBufferSize];
		                m_MicRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, 8000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_iRawBufferSize);
		                
		                // This throws on the capture thread and ends it. recorderStarted stays
		                // true, so later start calls do nothing until stopListenToMicrophone runs.
		                if (m_MicRecord.getState() != AudioRecord.STATE_INITIALIZED) {
		                	m_MicRecord.release();
		                	m_MicRecord = null;
		        			throw new IllegalStateException("AudioRecord is not initialized.");
		                }
		        		
		        		// A notification comes every 1920 frames (240 ms at 8 kHz), and each
		        		// callback reads exactly one block.
		        		m_MicRecord.setPositionNotificationPeriod(AMRFrameSize*AMR_FRAMES_PER_PACKET);                              
		        		//Register the callback to receive audio notification based on number of frames
		        		m_MicRecord.setRecordPositionUpdateListener(new AudioRecord.OnRecordPositionUpdateListener() {
		        				@Override
		        				public void onPeriodicNotification(AudioRecord recorder) {
		        					int len = recorder.read(m_AudioMicBuffer, 0, (AMRFrameSize*AMR_FRAMES_PER_PACKET));
		        					if (len > 0){
		        		    			if (writeRawAudioToFile){
		        		                	try{
		        			                	byte[] bData = Utils.short2byte(m_AudioMicBuffer, len);
		        			                	m_LocalRawAudioFile.write(bData, 0, bData.length);
		        			                	m_LocalRawAudioFile.flush();
		        		                	}catch(IOException e){
		        		                		e.printStackTrace();
		        		                	}
		        		    			}
		        		    			
		        		    			//
		        		    			encode(m_AudioMicBuffer,len);
		        					}
		        				}	
		        				@Override
		        				public void onMarkerReached(AudioRecord recorder) {
		        				}
		        		});
		        		//
		        		m_MicRecord.startRecording();
		        		
		        		// The first block is read directly after startRecording.
		        		int len = m_MicRecord.read(m_AudioMicBuffer, 0, (AMRFrameSize*AMR_FRAMES_PER_PACKET));
    					if (len > 0){
			                encode(m_AudioMicBuffer,len);
		                }

		        		// wait() needs the thread's own monitor. The thread parks here until
		        		// stopListenToMicrophone interrupts it, then stops and releases the
		        		// recorder.
		        		synchronized (this) {
		                    try {
		                        if (!this.isInterrupted()) {
			                        // Wait until the thread is interrupted to stop recording
		                            wait();
		                        }
		                    } catch (InterruptedException e) {
		                        // we'll assume that this means the thread will terminate
		                        e.printStackTrace();
		                    }
		                    //
		                    if (m_MicRecord != null) {
		                        if (m_MicRecord.getState() == AudioRecord.STATE_INITIALIZED) {
		                        	m_MicRecord.stop();
		                      		m_MicRecord.release();
		                        }
		                    }
		                    m_MicRecord = null;
						}
		             }
				}
			};
        	m_RecorderThread.start();
			recorderStarted = true;
		}
	}
	
	public void stopListenToMicrophone(){
		if (recorderStarted){
			if( m_RecorderThread != null && m_RecorderThread.isAlive() ) {
	             if (!m_RecorderThread.isInterrupted()) {
	            	 // Don't try to interrupt in vain
	            	 m_RecorderThread.interrupt();  // notify 
	             }
            }
			
			// Cleared at once so the next startListenToMicrophone creates a new capture thread.
			recorderStarted = false;
		}
	}
	
	/**
	 * Temporary mute the outcoming audio
	 * 
	 * @param muteAudio <tt>boolean</tt>
	 */
	public void muteAudio(boolean muteAudio){
		m_bMuteAudio = muteAudio;
	}

	/**
	 * Attach the RTP sender that carries the encoded audio.
	 */
	public void addRTPSender(RTPSender mediaStream, long recordingStartTime)
	{
	    m_RTPSender = mediaStream;
	    // Payload type 97 and SSRC 1 are fixed for every sender.
	    m_RTPSender.setFormat(97);
	    m_RTPSender.setSyncSource(1);

	    // The start time is the baseline for the first timestamp step in encode().
	    m_LastFrameTimeInMilli = recordingStartTime;
	}
	
	/**
	 * Show if the encoder has viewer subscribed to our stream.
	 * @param hasAudioViewer
	 */
	public void hasViewer(boolean hasAudioViewer){
		if (hasAudioViewer)
			m_iViewer++;
		else
			m_iViewer--;
		// Clamped at zero so unmatched removals cannot make the count negative. Packets are built
		// only while it is above zero.
		if (m_iViewer <= 0)
			m_iViewer = 0;
	}

	/**
	 * Ends the encoder thread, which then closes the native encoder. It also resets timing,
	 * sequence, viewer count and the sender, so addRTPSender must be called again before packets
	 * go out.
	 */
	public void stopEncoding(){
		m_EncodingActive = false;
		if (m_EncoderThread != null) {
				m_EncoderThread.stopEncoding();
				try {
					m_EncoderThread.join();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
		}
		
		if (writeInFile){
			try {
				m_LocalFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		m_NTPTimeSec = 0;
		m_NTPTimeFracSec = 0;
		m_Sequence = 0;
		m_iViewer = 0;
		
		m_iTimestamp = 0; 
		m_DiffTimeInMilli = 0;
		m_LastFrameTimeInMilli = 0;
		m_RTPSender = null; 
	}

	/**
	 * Initialize and start the encoding
	 */
	public void startEncoding(){
		// Set before the thread starts so its loop does not exit at once. Clearing encoding
		// reopens the gate in encode().
		m_EncodingActive = true;
		encoding = false;
		if (m_EncoderThread != null){
			m_EncoderThread = null;
		}
		m_EncoderThread = new EncoderThread();	
		m_EncoderThread.start();
		//
		if (m_RTPSender != null)
			m_RTPSender.startRTCPReport();
	}
	
	public int initializeAudioEncoder(){
		m_EncodingActive = false;
		encoding = false;

		// On a nonzero result with file dumping on, the AMR file header is written first. The
		// result is returned either way.
		int ret = naInitAmrEncoder(); 
		
		if (ret != 0)
		{
			if (writeInFile){
				try {
					m_LocalFile.write(dump_header, 0, dump_header.length);
					m_LocalFile.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				return ret;
			}
		}
		
        return ret;
	}
	
	public void encode(short[] buf, int len){
		if (m_EncodingActive){
			// Only one block is in flight. A block arriving while the previous one is still being
			// encoded is dropped, as is one shorter than 1920 samples.
			if (encoding == false){
				encoding = true;
				if (len < (AMRFrameSize*AMR_FRAMES_PER_PACKET)){
		            encoding = false;
		            return;
				}
				
	            // When muted, the block is filled with the constant 2 instead of microphone
	            // samples.
	            if (m_bMuteAudio==true)
	            	AMREncoder.shortfill(m_AudioPCMBuffer, 2);
	            else{
					System.arraycopy(buf, 0, m_AudioPCMBuffer, 0, (AMRFrameSize*AMR_FRAMES_PER_PACKET));
	            }

				// update the current NTP timestamp
				long currTime = System.currentTimeMillis();
                // Splits the time into whole seconds and the millisecond remainder: 1234567 ms
                // gives 1234 s and 567.
                m_NTPTimeSec = currTime / 1000;
                m_NTPTimeFracSec = currTime - m_NTPTimeSec*1000;
                m_DiffTimeInMilli = currTime - m_LastFrameTimeInMilli;
				m_LastFrameTimeInMilli = currTime;

				// 8000Hz means 8 samples per millisecond
				m_iTimestamp += m_DiffTimeInMilli * 8;

				newframe = true; // only after encoding is claimed, so the thread's reset cannot wipe it
				if (m_EncoderThread!=null){
					m_EncoderThread.encode();
				}
			}
		}
	}
	
	/**
	 * run holds the monitor except inside wait(), so encode() and stopEncoding() block until the
	 * thread waits. Their notify cannot be missed while a block is processed.
	 */
	public class EncoderThread extends Thread
    {
		private boolean stopencoding = false;
		
		public EncoderThread()
		{
			stopencoding = false;
		}
		
        public synchronized void stopEncoding() {
        	stopencoding = true;
        	notify();
        }
        
        public synchronized void encode(){
    		notify();
        }

        @Override 
        public synchronized void run()
        {
        	this.setName( "AMREncoder - Encoder Thread" );

            while( m_EncodingActive )
            {
            	if (newframe){
            		int iNumWritePktFrame = AMRFrameSize;
		            int iReadBufferSize = (AMRFrameSize*AMR_FRAMES_PER_PACKET);

		            // Splits the 1920-sample block into 12 frames of 160 samples.
		            m_iReadIdx = 0; //m_AudioPCMBuffer

		            while( true ){ // same encoding frame size as input raw sample size & it start at time 0
		                iNumWritePktFrame = AMRFrameSize;
		                if( (m_iReadIdx + iNumWritePktFrame) > iReadBufferSize)  //
		                    break; // processed all the data in the buffer
		                // 
		                System.arraycopy(m_AudioPCMBuffer, m_iReadIdx, m_AmrFrameBuffer, 0, iNumWritePktFrame);
		                m_iReadIdx += iNumWritePktFrame;
		                // At this point, valid encoding packet, invoke the AMR Encoder
		                if (amrEncoding() == false || stopencoding){
		                	break;
		                }
		            }
		            // Without viewers or a sender, the encoded bytes are discarded when
		            // m_iAudioIdx is reset below.
		            if (m_iViewer > 0 && m_RTPSender != null){
			            // After encoding, create an RTP packet, set the timestamp, etc
			            createRTPPacketsForFrame(m_AudioBuffer, m_iAudioIdx);
		                // Signal to the RTPPacketSender that there is data to be sent
		                m_RTPSender.packetReady();
		            }
		            
	                if (writeInFile){
	                	if (writeInFileStart == false){
	                		writeInFileStart = true;
	                	}
	                	if (writeInFileStart == true){
		                	try {
		                		m_LocalFile.write(m_AudioBuffer, 0, m_iAudioIdx);
		                		m_LocalFile.flush();
							} catch (IOException e) {
								e.printStackTrace();
							}
	                	}
	                }

	                // Resets for the next block; clearing encoding lets encode() accept new audio.
	                m_iAudioIdx = 0;
		            newframe = false;
		            encoding = false;
            	}
            	
	            if( stopencoding ){ // encoding was stopped
	            	break;
	           } 
	           else{
	        	    try {
	          		  wait();
	          	  	}catch(Exception e){
	          	  		e.printStackTrace();
	          	  	}
	           }
            }
            // Reached only after the loop ends; closes the native encoder.
            stopEncoder();
        }
        
        private void stopEncoder(){
        	AMREncoder.naCloseAmrEncoder();
        	encoding      = false;
        }
    }
    
	/**
	 * Provides the actual encoding of the audio frame
	 * This methods should be called after confirmation in the buffer than it has enough to fill
	 * the AUDIO PACKET
	 * 
	 * @return true if a frame was encoded and appended to the audio buffer
	 */
	public boolean amrEncoding(){	
		// The native call returns the encoded byte count, ToC byte included. Nothing is appended
		// on 0 or less.
		boolean bSucc = false;
		
		int coded_len = naEncodeAmrFrame(m_AmrFrameBuffer, m_AmrFrame);
		if (coded_len > 0){
	        System.arraycopy(m_AmrFrame, 0, m_AudioBuffer, m_iAudioIdx, coded_len);
	        m_iAudioIdx += coded_len;
	        //
            bSucc = true;
		}
		
		return bSucc;
	}

	/**
	 * Split the encoded AMR frames into RTP packets of AMR_FRAMES_PER_PACKET frames each and send them.
	 */
	private void createRTPPacketsForFrame(byte[] srcBuf, int srcLen){
		// srcBuf holds [ToC][frame] pairs. m_AmrFrameCnt survives across calls, so a packet with
		// fewer than 12 frames stays pending and is completed by the next block. Layout: byte 0 is
		// the CMR, bytes 1 to 12 the ToC, frame data from byte 13.
		int srcIdx = 0;
		int slen = 0;
		
		while( srcIdx < srcLen ){
			if( m_AmrFrameCnt == 0 ){ // start a new packet
				// 0xF0 puts 15 in the CMR field, meaning no mode request in RFC 4867 octet-aligned
				// mode.
				m_AmrPacketBuffer[0] = (byte) 240;  // Fixed 1111 0000(CMR' mode), default okay
				// move index
				m_iAmrPacketBufIdx = 13; // byte 0 for CMR, next 12 bytes for ToC info
			}
			// Extract one frame from encoding
			int tri = ((srcBuf[srcIdx]) >> 3) & 0xf;
			boolean bq = ((((srcBuf[srcIdx]) >> 2) & 1) > 0);
		    // store mode into header byte
			m_HeaderToC[m_AmrFrameCnt++] = (byte)(((tri << 3) | (0x80) | (bq?(1 << 2):0 )));//1000 0xxx
		    slen = AMRBlockSize[tri];

		    //
		    System.arraycopy(srcBuf, (srcIdx+1), m_AmrPacketBuffer, m_iAmrPacketBufIdx, slen);
		    m_iAmrPacketBufIdx += slen; // increase the buffer idx
		    srcIdx += (slen + 1);

		    // One packet is available for sending
		    if( m_AmrFrameCnt == AMR_FRAMES_PER_PACKET ){ // in general 12 AMR frames per RTP packet
		    	// Create packet
		    	m_HeaderToC[m_AmrFrameCnt - 1] = (byte) (m_HeaderToC[m_AmrFrameCnt - 1] & 127);	//0111 1111, Prepare the ToC for the final frame
		    	// m_iAmrPacketBufIdx is the payload length passed to createPacket. The payload is
		    	// then copied from byte 12 of the packet data on.
		    	RTPPacket p = m_RTPSender.createPacket(m_iTimestamp, m_NTPTimeSec, m_NTPTimeFracSec, m_iAmrPacketBufIdx);
		        
		    	// Load the input data into the packet, after the 12 byte RTP header
		    	System.arraycopy(m_HeaderToC, 0, m_AmrPacketBuffer, 1, AMR_FRAMES_PER_PACKET);
		    	System.arraycopy(m_AmrPacketBuffer, 0, p.data(), 12, m_iAmrPacketBufIdx);
		    	
		        // Reset the AMR encoding buffer for reset after receiving the mark
		        m_iAmrPacketBufIdx = 0; 
		        m_AmrFrameCnt = 0;
		        // Create final packet for sending
		        p.Setmarker(true);  // Set the frame end
		        m_RTPSender.sendRTPPacket(p);
		       }
		}
	}
}
