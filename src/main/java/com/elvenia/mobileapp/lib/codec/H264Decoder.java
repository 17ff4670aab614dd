package com.elvenia.mobileapp.lib.codec;

import android.graphics.Bitmap;
import android.util.Log;

import com.elvenia.mobileapp.lib.Rendering;
import com.elvenia.mobileapp.lib.data.BitmapFrame;
import com.elvenia.mobileapp.lib.data.IMediaBuffer;
import com.elvenia.mobileapp.lib.data.IMediaBufferCreator;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;
import com.elvenia.mobileapp.lib.utilities.ObjectPool;
import com.elvenia.mobileapp.lib.utilities.Size;

import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The H.264 codec decoder for video stream data received over RTP.
 */
public class H264Decoder extends Thread implements IDecoderThread, IMediaBufferCreator {

	private static final boolean DEBUG = false;
	private static final String TAG = "H264Decoder";

	private static int VIDEO_BUFFER_SIZE = 60000;

	//The Video Frame  to be decoded
	private byte[] m_PendingVideoFrame = new byte[VIDEO_BUFFER_SIZE];
	
	//Indexes to handle video seq arrangement
	private int m_PendingVideoIdx = 0;
	
	//The h264_start_code = {0, 0, 0, 1}
	private byte[] h264_start_code = {0, 0, 0, 1};
	
	//The Video packet vector
	private Vector<RTPPacket> m_VideoPackets = new Vector<RTPPacket>(50);

	//Flags to handle decoder
	public boolean m_bVideoDecoderClosing = false;
	public boolean m_bVideoDecoding = false;

	//Frame info
	private int m_VideoWidth = 420;
	private int m_VideoHeight = 240;

	private Rendering m_RenderingThread = null;
	//The Decoder Thread
	private static H264Decoder sH264Decoder = null;

	private IVideoRenderer videoRenderer = null;
	
	private boolean mIsStreamResolutionVerified = false; // our app can currently only handle one output resolution

	//Constructor for singleton pattern
	private H264Decoder() {}

	//Load ffmpeg lib
	static{
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-codec");
		sH264Decoder = null;
	}

	ObjectPool<Bitmap> bitmapPool;
	
    public interface FrameListener {
        void onFrame(Bitmap bmp);
    }
	
	private FrameListener frameListener;
	
	public void requestNextFrame(FrameListener listener) {
	    this.frameListener = listener;
	}
	
	//Retrieves the pointer of the decoder
	public static H264Decoder getInstance() {
		if(sH264Decoder == null)    sH264Decoder = new H264Decoder();
		return sH264Decoder;
	}
	
	private final AtomicBoolean started = new AtomicBoolean(false);
	
	@Override
	public synchronized void start() {
	  setName(H264Decoder.class.getSimpleName());
	  if (!started.getAndSet(true)) {
	    super.start();
	  }
	}
	
    public void startThread(){
        start();
    }

    //Initialize the ffmpeg lib for decoding
	public int initializeDecoder(byte[] sps, int width, int height) {
	    
        if(DEBUG)       Log.d(TAG, "initializeDecoder");
        
        this.m_VideoWidth = width;
        this.m_VideoHeight = height;
        
        Log.d(TAG, "initializeDecoder " + width + " " + height);

		//Initialize the native decoder with the configuration data (SPS)
		int resultNative = 0;
		try {
			resultNative = naInitDecoder(sps, sps.length);
			//Keep the configuration data at the start of the pending frame
			System.arraycopy(sps, 0, m_PendingVideoFrame, 0, sps.length);
			//Update data indexes
			m_PendingVideoIdx += sps.length;
		} catch (IllegalArgumentException e) {
		} 
		
		//Stores a Rendering object for later to render the final picture.
		m_RenderingThread = Rendering.getInstance();
		
		if(DEBUG)       Log.d(TAG, "h264_dec_thread initialized");
		
		return resultNative;
	}

	/** Internal method to decode */
	private static native int naInitDecoder(byte[] sps, int iSize);
	
	public int initializeDecoder(byte[] sps, int width, int height, IVideoRenderer videoRenderer) {

	    if(DEBUG)       Log.d(TAG, "initializeDecoder");
	    this.m_VideoWidth = width;
	    this.m_VideoHeight = height;

	    Log.d(TAG, "initializeDecoder " + width + " " + height);

		//Initialize the native decoder with the configuration data (SPS)
		int resultNative = 0;
		try {
			resultNative = naInitDecoder(sps, sps.length);
			//Keep the configuration data at the start of the pending frame
			System.arraycopy(sps, 0, m_PendingVideoFrame, 0, sps.length);
			//Update data indexes
			m_PendingVideoIdx += sps.length;
		} catch (IllegalArgumentException e) {
		} 

		this.videoRenderer = videoRenderer;

		if(DEBUG)		Log.d(TAG, "h264_dec_thread initialized");

		return resultNative;

	}
    
	public synchronized void setState(int state) {
        m_State = state;
        if(m_State == 0){
            m_bVideoDecoderClosing = true;
            try {
                interrupt();
            } catch (Exception e) {
                return;
            } finally {
                sH264Decoder = null;
            }
        } else {
            m_bVideoDecoderClosing = false;
        }
    }
    
	/**
	 * Adds a new packet to the pending packet structure. The run() method is notified
	 * separately through packetReady().
	 */
	public void addPacket(RTPPacket aPacket) {
		m_VideoPackets.add(aPacket);
	}

	/**
	 * Notifies the run() method about the availability of a new packet to decode.
	 */
	@SuppressWarnings("unused")
	public synchronized void packetReady() {
		notify();
	}
	
	//The decoder state
	private int m_State = 0;
	
	//Main thread loop: runs until IDLE is received 
	public void run() {
		
		if(DEBUG)		Log.d(TAG, "starting h264 decoding");
		
		this.bitmapPool = new ObjectPool<Bitmap>(new ObjectPool.Factory<Bitmap>() {
            @Override
            public Bitmap create() {
                return Bitmap.createBitmap(m_VideoWidth, m_VideoHeight, Bitmap.Config.RGB_565);
            }
        }, 100);
		
		while (true) {
			
			// Sleep until packets available
			synchronized(this) {	
				// Break on exit condition
				if(m_State != 1 || m_bVideoDecoderClosing) {
					break;
				}
				
				if(m_VideoPackets.isEmpty()) {
					try {
						if(DEBUG)		Log.d(TAG, "waiting for availability of new packet");
						
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}					
				}
			}

			// Load pending RTP frame
			RTPPacket aPacket = null;
			try {
				if(DEBUG) {
					Log.d(TAG, "checking for available packet in packet vector");
				}
				// Load the RTP packet into the decoding structure
				if (!m_VideoPackets.isEmpty()) {
					aPacket = m_VideoPackets.remove(0);
				}
			} catch (Exception e) {
				
			}
			
			// Unload RTP packet
			if(aPacket != null) {
				//Marks a single (non-fragmented) NAL unit
				boolean bIsSingleNal = false;

				//If the NAL type is 28 (FU-A), the NAL is fragmented over several packets
				if ((aPacket.data()[12] & 0x1f) == 28) {
					//Check if it is the start of the fragmentations
					if ((aPacket.data()[13] & 0x80) != 0) {
						//Cancel pending NALs
						m_PendingVideoIdx = 0;
						
						//Add the Start Code
						System.arraycopy(h264_start_code, 0, m_PendingVideoFrame, m_PendingVideoIdx, 4);
						//Increase the index
						m_PendingVideoIdx += 4;
						//The NAL header is rebuilt from bits 7-5 of the FU indicator (12) and bits 4-0 of the FU header (13)
						byte rebuilt_header = (byte)((aPacket.data()[12] & 0xe0) | (aPacket.data()[13] & 0x1f));
						//Add the reconstructed NAL header
						m_PendingVideoFrame[m_PendingVideoIdx] = rebuilt_header;
						//Increase the index
						m_PendingVideoIdx += 1;
					}
					
					//Check if there is place available for the next packet
					if(m_PendingVideoIdx + aPacket.PayloadSize() - 2 >= VIDEO_BUFFER_SIZE) {
						//Reset the buffer and cancels this NAL
						m_PendingVideoIdx = 0;
						//Go to next NAL
						continue;
					}
					
					//Store the data in the pending NAL buffer
					System.arraycopy(aPacket.data(),14,m_PendingVideoFrame, m_PendingVideoIdx, aPacket.PayloadSize()-2);
					
					m_PendingVideoIdx += aPacket.PayloadSize()-2;
				}
				
				//If there are only single NALs
				else {
					//Cancel pending NALs:
					m_PendingVideoIdx = 0;
					
					int nalType = aPacket.data()[12] & 0x1f;
					
					// gather the width and height of the stream using the SPS NAL (type 7)
					// NOTE: a new stream is not allowed to be sent, as we use the resolution from the first stream sent
					if(!this.mIsStreamResolutionVerified ) {
						
						if( nalType == 7 ) {
							byte[] sps = Arrays.copyOfRange(aPacket.data(), 12, aPacket.data().length);
							Size size = NALStream.ParseSequenceParameterSet(new NALStream(sps)).calculateResolution();
							if( size.getWidth() != this.m_VideoWidth || size.getHeight() != this.m_VideoHeight ) {
								Log.e(TAG, "Incorrect stream found. Expecting : " + this.m_VideoWidth + "x" + this.m_VideoHeight + " Encountered : " + size.getWidth() + "x" + size.getHeight());
								this.m_VideoWidth = size.getWidth();
								this.m_VideoHeight = size.getHeight();
							}
							
							this.mIsStreamResolutionVerified = true;
						}
					}
					
					//A single NAL is decoded right away
					bIsSingleNal = true;
					
					//Check if there is place available for the next packet
					if(m_PendingVideoIdx + aPacket.PayloadSize() + 4 >= VIDEO_BUFFER_SIZE) { 
						//Reset the buffer and cancels this NAL
						m_PendingVideoIdx = 0;
						//Go to next NAL
						continue;
					}
					
					//Add the start code
					System.arraycopy(h264_start_code, 0, m_PendingVideoFrame, m_PendingVideoIdx, 4);
					//Increase the index
					m_PendingVideoIdx += 4;
					//Copy the data to pending seq and update indexes
					System.arraycopy(aPacket.data(), 12, m_PendingVideoFrame, m_PendingVideoIdx, aPacket.PayloadSize());
					m_PendingVideoIdx += aPacket.PayloadSize();
				}

				// Proceed with decoding if a frame is ready
				if((m_VideoWidth != 0 && m_VideoHeight != 0) && (aPacket.Marker() || bIsSingleNal)) {

					// Decode and send to rendering thread (or directly to renderer if we use newer video rendering pipeline)
					m_bVideoDecoding = true;
					
					//Decode the picture
				    Bitmap pBitmap = bitmapPool.borrow();
					int picDecoded = naDecodeFrame(pBitmap, m_PendingVideoFrame, m_PendingVideoIdx);
					
					m_bVideoDecoding = false;

					if( picDecoded != 0 ) {
					    
					    // hand a copy of the decoded frame to the one-shot listener
					    if (frameListener != null) {
	                        Bitmap frame = Bitmap.createBitmap(pBitmap);
	                        frameListener.onFrame(frame);
					        
		                    frameListener = null; // clear listener
					    }
					    
					    if (videoRenderer != null) { // use new video rendering pipeline
					    	
					        BitmapFrame bf = new BitmapFrame(pBitmap, aPacket.getPresentationTimeStamp());
					        
					        //return bitmap to pool
					        bf.setCreator(this);
					        videoRenderer.enqueueVideoBuffer(bf);
					    }
					    else {
					    	// Send the decoded frame to the central rendering thread
					    	if( m_RenderingThread != null ) {
					    		m_RenderingThread.newFrameReady(new BitmapFrame(pBitmap, aPacket.getPresentationTimeStamp()));
					    	}
					    }
						
					}
					else {
					    if (pBitmap != null) { // release and return bitmap to pool
					        bitmapPool.giveBack(pBitmap);
					    }
					}

					//Empty buffers for new data to arrive
					m_PendingVideoIdx = 0;
				}
			}
		}
		
		// handle thread exit condition
		synchronized(this) {
			if(m_bVideoDecoderClosing) {
				// Sync packet vector structure and close decoder
				m_VideoPackets.clear();
				// properly recycle out bitmap cache before shutting down decoder
				bitmapPool.clear();
				try {
					//Close the decoder
					if(DEBUG)		Log.d(TAG, "calling native close");
					
					naCloseDecoder();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					m_bVideoDecoderClosing = false;
					if(DEBUG)		Log.d(TAG, "cleared pending objects");
				}
			}
		}

		if(DEBUG)		Log.d(TAG, "h264 decoder thread is exiting");

	}

	public int initializeAudioDecoder(RTPPayloadFormat rtpPayloadFormat, int amrEncoderPktTime) {
		return 0;
	}
    
    /** Internal method used to decode a frame*/
    private static native int naDecodeFrame(Bitmap bmp, byte[] video_frame,   int iSize);
    
    /** Close the ffmpeg lib*/
    private static native void naCloseDecoder();

	@Override
	public void onMediaBufferReleased(IMediaBuffer buffer) {
	    bitmapPool.giveBack((Bitmap)buffer.getData());
	}
	
}
