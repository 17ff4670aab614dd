/*
 * Encodes PCM audio to AMR and sends the result to an RTP packetizer, twelve frames per packet. A
 * producer passes PCM buffers to enqueueMediaBuffer and signals with bufferReady. An inner
 * EncoderThread pulls 160-sample frames through fillEncoderInputBuffer, encodes each with the
 * native functions and packs the output into one packet buffer. setState(1) must come before
 * start(), because it creates and initializes the thread that start() launches. stop() or
 * setState(0) sets the thread state to 0, and run() then closes the native encoder.
 */
package com.elvenia.mobileapp.lib.codec;

import android.media.MediaFormat;
import android.util.Log;

import com.elvenia.mobileapp.lib.data.IMediaBuffer;
import com.elvenia.mobileapp.lib.data.PcmMediaBuffer;
import com.elvenia.mobileapp.lib.debugutils.FileDataLogger;
import com.elvenia.mobileapp.lib.packetizer.IRTPPacketizer;

import java.util.Vector;

public class AMREncoder2 implements ICodecThread {
	private static final String LOG_TAG = AMREncoder2.class.getSimpleName();
    private static final Boolean DEBUG = true;
	
	//Parameters for the media stream
	public static String OctetAlignment = "octet-align";
	public static String Interleaving = "interleaving";
	public static String Channels = "channels";

    private static final int AMR_ENCODED_AUDIO_BUFFER_SIZE = 1000;
	
	private static AMREncoder2 instance = null;
	
	//Variables for writing files
	private boolean writeInFile = false;
    
	/** The external RTP Packetizer instance */
    private IRTPPacketizer mAmrRtpPacketizer = null;
    private static final int AMR_FRAMES_PER_PACKET = 12; // 12 frames * 160 samples each
    private static final int PCM_DATA_PER_AMR_FRAME = 160; // 20ms
    /**
     * 12 * 160 = 1920 samples, the PCM count that completes one RTP packet.
     */
    private static final int PCM_MIN_DATA = AMR_FRAMES_PER_PACKET * PCM_DATA_PER_AMR_FRAME;

	/**
	 * Guarded by this object's monitor, since both enqueueMediaBuffer and fillEncoderInputBuffer
	 * are synchronized on it.
	 */
	private Vector<PcmMediaBuffer> mPcmAudioBuffers = new Vector<PcmMediaBuffer>(32);
	private PcmMediaBuffer mTempPcmAudioBuffer = null;
	/**
	 * Running total of unread PCM across queued buffers plus the partly read mTempPcmAudioBuffer,
	 * so a fill can be refused without walking the vector.
	 */
	private int mPcmAudioBufferSize;
	private Object mPcmAudioBuffersMonitor;
	
    private EncoderThread m_EncoderThread = null;
    
	protected AMREncoder2() {
		if(DEBUG) {
			Log.d(LOG_TAG, "creating");			
		}
	}
	
    /**
     * Creates the unique object of the encoder.
     */
    public static AMREncoder2 getInstance() {
        // Later calls return the same object; the static block below sets instance to null once
        // the libraries are loaded.
        if(instance == null)    instance = new AMREncoder2();
        return instance;
    }
    
    /**
     * Loads ffmpeg libraries
     */
    static{
        // Runs at class initialization, so the native methods are bound before any instance can
        // call them.
        System.loadLibrary("ffmpeg");
        System.loadLibrary("ffmpeg-codec");
        instance = null;
    }
    
    @Override
    public void start() {
    	if(DEBUG) {
    		Log.d(LOG_TAG, "starting");      	
    	}
        // A thread exists only after setState(1) succeeded; otherwise start does nothing.
        if(m_EncoderThread!= null)
            m_EncoderThread.start();
    }

    @Override
    public void stop() {
    	if(DEBUG) {
    		Log.d(LOG_TAG, "stopping"); 
    	}
        if(m_EncoderThread != null)
            m_EncoderThread.setState(0);
    }    
    
    /**
     * Initializes the ffmpeg
     * @return non-zero if correct, 0 if error
     */
    private static native int naInitAmrEncoder();

    /**
     * This function encode the data pointed by buffer using ffmpeg.
     * @param samples pointer to the buffer with audio uncompressed data.
     * @param amr_buffer a pointer to the buffer where to put AMR encoded audio data.
     * @return the number of bytes of the encoded frame
     */
    private static native int naEncodeAmrFrame(short[] samples, byte[] amr_buffer);
    
    /** This function closes the ffmpeg encoder*/
    private static native void naCloseAmrEncoder();

    @Override
    public boolean setState(int state) {
        boolean rtn = false;
        switch (state) {
            case 0:
            {
                if(DEBUG) {
                	Log.d(LOG_TAG, "state: IDLE");
                }
                rtn = true;
                break;     
            }
            case 1:
            {
            	
            	if(DEBUG) {
            		Log.d(LOG_TAG, "state: RUNNING");
            	}
            	
                if(m_EncoderThread != null) {
                	m_EncoderThread.setState(0);
                	// A thread that was never started will not reach the stopEncoder call at the
                	// end of run(), so the native encoder is closed here instead; a started thread
                	// closes it itself, so joining is enough.
                	if (m_EncoderThread.getState() == Thread.State.NEW) {
                		m_EncoderThread.stopEncoder();
                	} else {
                		try {
                			m_EncoderThread.join();
                		} catch (InterruptedException e) {
                			// Restores the interrupt flag that join cleared.
                			Thread.currentThread().interrupt();
                		}
                	}
                	m_EncoderThread = null;
                }
            	m_EncoderThread = new EncoderThread();    
		        // Zero means native initialization failed; the thread is dropped, rtn stays false,
		        // and the block below does not run.
		        if(m_EncoderThread.initializeEncoder()==0) {
                    m_EncoderThread = null;
		        } else {
		        	rtn = true;
		        }
		        
                break;
            }             
            default:
            {            	
            	if(DEBUG) {
            		Log.d(LOG_TAG, "state: ?");
            	}
            	rtn = false;
            	break;
            }
        }
        
        // For state 1 this sets the new thread's state before it starts, so the while condition in
        // run() holds on entry.
        if(rtn && m_EncoderThread != null) {
        	m_EncoderThread.setState(state);
        }
        
        return rtn;
    }

	@Override
	public synchronized boolean enqueueMediaBuffer(IMediaBuffer mediaBuffer) {
		boolean rv = false;
		
		if (mediaBuffer instanceof PcmMediaBuffer) {
			mPcmAudioBuffers.add((PcmMediaBuffer) mediaBuffer);
			// Adds what the new buffer still holds to the running total.
			mPcmAudioBufferSize = mPcmAudioBufferSize + mediaBuffer.getAvailable();
			rv = true;
		}
		return rv;
	}

	@Override
	public boolean configure(MediaFormat format) {
		return false;
	}

	@Override
	public MediaFormat getOutputFormat() {
		return null;
	}

	@Override
	public void chainCodec(ICodecThread codec) {
		
	}

	@Override
	public void bufferReady() {
		// Time to encode!
		if (m_EncoderThread != null) {
			m_EncoderThread.encode();
		}
	}
	
	private synchronized int fillEncoderInputBuffer(short[] encoderInputBuffer) {
		int dataFilled = 0;
		
		// Fills all or nothing. With 100 samples queued and a 160-sample frame it returns 0 and
		// reads nothing. With buffers of 100 and 150, it reads 100 and then 60, keeps the second
		// buffer as mTempPcmAudioBuffer with 90 left, and the total drops from 250 to 90.
		if (encoderInputBuffer.length <= mPcmAudioBufferSize) {
			while (dataFilled < encoderInputBuffer.length) {
				if (mTempPcmAudioBuffer == null) {
					mTempPcmAudioBuffer = mPcmAudioBuffers.remove(0);
				}
				int numBytesRead = mTempPcmAudioBuffer.read(encoderInputBuffer, dataFilled, encoderInputBuffer.length - dataFilled);
				dataFilled = dataFilled + numBytesRead;
				
				// An emptied buffer is released, so the next read takes the next buffer from the
				// vector.
				if (mTempPcmAudioBuffer.getAvailable() == 0) {
					mTempPcmAudioBuffer = null;
				}
			}
			mPcmAudioBufferSize = mPcmAudioBufferSize - dataFilled;
		}
		
		return dataFilled;
	}
	
	public void setupRTPPacketizer(IRTPPacketizer rtpPacketizer) {
		if(DEBUG) {
			Log.d(LOG_TAG, "setting up rtp packetizer");     
    	}
		
		mAmrRtpPacketizer = rtpPacketizer;
	}
	

    public class EncoderThread extends Thread {
    	/**
    	 * The AMR storage-format header, written once at the start of the dump file.
    	 */
    	private byte dump_header[] = {'#','!','A','M','R','\n'};        	
    	FileDataLogger mFileDataLogger;
    	
    	short[] m_EncoderInputFrameBuffer = new short[PCM_DATA_PER_AMR_FRAME];
        byte[] m_AmrFrame = new byte[PCM_DATA_PER_AMR_FRAME];
        /**
         * Collects the encoded frames of one packet; m_iAudioIdx is its fill level.
         */
        private byte[] m_AmrAudioBuffer = new byte[AMR_ENCODED_AUDIO_BUFFER_SIZE];
        /**
         * Counts the PCM samples consumed since the last packet, in steps of 160.
         */
        private int m_iReadIdx = 0;
        private int m_iAudioIdx = 0;
        private int m_EncodingThreadState = 0;
        
        /**
         * Starts amr encoding.
         */
        public synchronized void encode() {
        	// run() holds this thread's monitor except while inside wait(), so this call blocks
        	// until the thread is waiting and then wakes it.
        	notify();
        }

        /**
         * Initializes the encoder
         */
        private synchronized int initializeEncoder() {   
            
            setName("EncoderThread");    
            
			if (DEBUG) {
				Log.d(LOG_TAG, "initializing encoder");
			}

            // Non-zero means the native encoder is ready.
            int init=naInitAmrEncoder();

            //If requested, the encoded audio is dumped to a file
            if (init!=0 && writeInFile) {
            	mFileDataLogger = new FileDataLogger("/sdcard/mviewRecording/test.amr");
                mFileDataLogger.write(dump_header, 0, dump_header.length);
            }

			if (init == 0) {
				Log.d(LOG_TAG, " Initalization for AR Encoder Failed ");
			}
			return init;
        }
        
        /**
         * Stops the encoding
         */
        private synchronized void stopEncoder() {
            if (DEBUG) {
            	Log.d(LOG_TAG, "stopping encoder");
            }
            naCloseAmrEncoder();
        }       
        
        /**
         * Sets the state of the encoding thread
         * @param state
         */
        private synchronized void setState(int state) {
        	m_EncodingThreadState = state;
        	// Wakes run() from wait() so it checks the new state.
        	notify();
        }
        
        /**
         * Encoding process
         */
        public synchronized void run() {
        	int encoderInputFrameSize = 0;
        	while(m_EncodingThreadState==1){

        		try {
        			// Takes the outer encoder's monitor while this thread's monitor is held.
        			encoderInputFrameSize = fillEncoderInputBuffer(m_EncoderInputFrameBuffer);
        			if(encoderInputFrameSize == 0) {
        				// Wakes on encode() or setState(); the size stays 0, so the loop checks
        				// the state and then tries to fill again.
        				wait();	
        			}
        		} catch (Exception e) {
        			e.printStackTrace();
        		}
        		
        		if (encoderInputFrameSize > 0) {
        			
          
        			m_iReadIdx += PCM_DATA_PER_AMR_FRAME;
        			int iCodedLen = naEncodeAmrFrame(m_EncoderInputFrameBuffer,m_AmrFrame);
        			// A failed encode ends the loop, and the native encoder is closed after it.
        			if(iCodedLen <= 0){
        				Log.d(LOG_TAG, "Error in encoding AMR Frame");
        				break;
        			}

        			//Store the encoded data in audio_buffer - one packet!
        			System.arraycopy(m_AmrFrame, 0, m_AmrAudioBuffer, m_iAudioIdx, iCodedLen);

        			//Write Dump!
        			if (writeInFile) {
        				mFileDataLogger.write(m_AmrFrame,0,iCodedLen);
        			}
        			m_iAudioIdx += iCodedLen;

        			//When the buffer has 12 AMR frames
        			if (m_iReadIdx == PCM_MIN_DATA) {
        				if (mAmrRtpPacketizer != null) {
        					mAmrRtpPacketizer.sendBufferOverRtp(m_AmrAudioBuffer, m_iAudioIdx);
        				}                                      

        				m_iAudioIdx = 0;
        				m_iReadIdx = 0;
        			}


        			// Also checked after each encoded frame, so a stop takes effect even while
        			// data keeps arriving.
        			if(m_EncodingThreadState != 1) {
        				if (DEBUG) {
        					Log.d(LOG_TAG, "Encode thread has state " + m_EncodingThreadState + " thus we are stopping");
        				}
        				break;
        			}

        		}
				     
            }  
            // Reached however the loop ends, so the native encoder is closed exactly once per run.
            stopEncoder();
            
            if (writeInFile) {
            	mFileDataLogger.close();
            }
        }
    }
}
