package com.elvenia.mobileapp.lib.codec;

import android.media.AudioTrack;
import android.os.Handler;

import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Singleton thread that decodes queued AMR RTP packets to 16-bit PCM and writes them to the
 * AudioTrack. It loops only while m_State is 1.
 */
public class AMRDecoder extends Thread implements IDecoderThread{
	private final static String TAG = "AMRDecoder";
	//
	static {
		System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-codec");
	}
	private native static int naInitAmrDecoder();
	private native static void naCloseAmrDecoder();
	private native static int naDecodeAmrFrame(byte[] InBuffer, int iIdx, short[] OutBuffer, int iAudioIdx);
	
	//
	private static AMRDecoder sAMRDecoder = null;

	private AMRDecoder(){}
	
	private final AtomicBoolean started = new AtomicBoolean(false);
	
	/**
	 * Start audio decoder and playback thread
	 */
	@Override
	public synchronized void start(){
		// A Thread can be started only once. The flag turns repeat calls from start() or
		// startThread() into no-ops instead of an IllegalThreadStateException.
		if (!started.getAndSet(true)){
			super.start();
		}
	}
	
	//
	public static AMRDecoder getInstance(){
		if (sAMRDecoder == null){
			sAMRDecoder = new AMRDecoder();
		}
		return sAMRDecoder;
	}
	
	// Used for playback of audio
	private short[] m_PendingAudioFrame = new short[2048];
    private int     m_PendingAudioIdx = 0;
    // 
    private int	    m_State = 0;

    //
    private Vector<RTPPacket> m_AudioPackets = new Vector<RTPPacket>(32);
    //
    private int     m_AMRPacketMode = 0;
    /**
     * Payload bytes per frame, indexed by the 4-bit frame type of a ToC byte, not counting the ToC
     * byte itself. Types 9 to 15 carry no data here.
     */
    public int[]    AMRBlockSize = {12, 13, 15, 17, 19, 20, 26, 31, 5, 0, 0, 0, 0, 0, 0, 0};
    private byte[]  m_AmrToC = new byte[32]; // Should be enough
    //
    private int     m_AmrKSamplesPerFrame = 160;
	private int     m_AmrPacketDuration = 0; // milli
    private int     m_iPktNum = 0;
    
    //
    private Handler m_Handler  	  = null;
    private AudioTrack m_AudioTrack = null;
    private boolean    m_bPaused    = false;
    
    public void setup(Handler handler){
    	m_Handler = handler;
    }
    
    public void setup(Handler handler, AudioTrack track){
    	m_Handler    = handler;
    	m_AudioTrack = track;
    }
    
    public void pause(boolean bpaused){
    	m_bPaused = bpaused;
    }
    
    // Set the Thread state
    // static thread state can be idle = 0 or running = 1
    @Override
    public void setState(int state){
    	m_State = state;
    	// State 0 wakes the thread from wait() and drops the singleton, so the next getInstance()
    	// builds a fresh thread.
    	if (state == 0){
    		try{
    			interrupt();
    		}catch(Exception e){
    		}finally{
    			sAMRDecoder = null;
    		}
    	}
    	//
        synchronized (this){
            m_AudioPackets.clear();
            m_iPktNum = 0;
        }
    }
	
    // Add new audio packet into the decoder queue
	@Override
    public synchronized void addPacket(RTPPacket pkt){
			m_AudioPackets.add( pkt );
			m_iPktNum++;
	}
	
	/**
	 * Let the thread know that a packet is ready for processing
	 */
	@Override
	public synchronized void packetReady(){
		notify();
	}
	
	/**
	 * Start the decoding thread
	 */
	@Override
	public void startThread(){
			start();
	}
	
	/**
	 * Initialize the AMR decoder configuration
	 */
	@Override
	public int initializeAudioDecoder(RTPPayloadFormat format, int pkt_time) {		
		// Only octet-align=1 selects octet-aligned parsing; any other value, or no parameter,
		// keeps mode 0. A non-numeric value throws NumberFormatException.
		if (format.getParameter().containsKey("octet-align")){
			int octet_align = Integer.parseInt(format.getParameter().get("octet-align") ); 				
			if (octet_align == 1){
				m_AMRPacketMode = 1;
			}
		}
		// A packet time of zero keeps the previous duration.
		if (pkt_time != 0){
            m_AmrPacketDuration = pkt_time;
		}
		return naInitAmrDecoder();
	}

	/**
	 * Do nothing, as this is for initializing video decoder
	 */
	@Override
	public int initializeDecoder(byte[] config, int width, int height) {
		// do nothing
		return 0;
	}
	
	/**
	 * Do nothing, as this is for initializing video decoder
	 */
	@Override
	public int initializeDecoder(byte[] config, int width, int height, IVideoRenderer videoRenderer) {
		return 0;
	}
	
	//
	private void DecodeAmrFrame(long timestamp, byte[] buf, int start_idx, int len){
        int i = start_idx;
        int decode_index = 0;
        int framesz =len;
		int decode_pos = 0;

		while (decode_pos < framesz){
            if (i >= buf.length){
                break;
            }
            int tri = buf[i] >> 3;
            int frame_size = AMRBlockSize[tri & 0xf];
            // Stops before the native decoder could read past buf or write past the sample buffer.
            if (i + frame_size + 1 > buf.length
                    || decode_index + m_AmrKSamplesPerFrame > m_PendingAudioFrame.length){
                break;
            }
            
            naDecodeAmrFrame(buf, i, m_PendingAudioFrame, decode_index);

            i += (frame_size + 1);
            decode_index += m_AmrKSamplesPerFrame; // 160 samples per frame at 8KHz

            decode_pos += frame_size + 1;
		}
		// Do playback of audio samples
		//
		if (decode_index > 0 && m_Handler != null && m_AudioTrack != null && !m_bPaused){
			m_AudioTrack.write(m_PendingAudioFrame, 0, decode_index);
		}
	}
	
	@Override
	public void run() {
        while( m_State == 1 ) {
        	RTPPacket aPacket = null;
        	while( m_iPktNum > 0 ){
        		synchronized (this){
        			if (m_iPktNum <= 0){
        				break;
        			}
        			aPacket = m_AudioPackets.remove(0);
        			m_iPktNum--;
        		}

        		if(m_AMRPacketMode != 0){  // octet-aligned mode
        			// Every packet is decoded; the marker bit only flags the start of a talkspurt.
        			{ // there is rtp frame available for decoding
        				// First determine how many frames carried
                        // Check if the end marker bit is OFF or ON
        				int iHdrIdx = 12;
                        //
                        iHdrIdx++; // skip the CMR byte
                        // The payload starts after a fixed 12-byte RTP header. Byte 12 is the CMR,
                        // so the ToC list starts at byte 13.
                        int iToCFrmCount = 0;
                        long lTotalBytesSz = 0;
                        boolean bMore = true;
                        boolean bValid = true;
                        byte[] pktData = aPacket.data();
                        while( bMore ){
                            if (iHdrIdx >= pktData.length || iToCFrmCount >= m_AmrToC.length){
                                bValid = false;
                                break;
                            }
                            byte oOneByte = pktData[iHdrIdx++];
                            // A set F bit (0x80) means another ToC entry follows. 0x7c keeps the
                            // frame type and Q bit, so 0xBC becomes 0x3C, type 7, 31 bytes.
                            bMore = (oOneByte & 0x80) == 128;  // &1000 0000
                            oOneByte = (byte) (oOneByte & 0x7c); // remove the end bit & padding 
            				
                            int iTriValue = (oOneByte >> 3) & 0x0f;
                            // Get working block sz information
                            int iBlockSz = AMRBlockSize[iTriValue];
                            //
                            lTotalBytesSz += iBlockSz;
                            m_AmrToC[iToCFrmCount++] = oOneByte;
                        }
                        // A ToC list over 32 entries, or frame data running past the packet, drops
                        // the whole packet.
                        if (!bValid || iHdrIdx + lTotalBytesSz > pktData.length){
                            continue;
                        }
                        //
                        byte[] dataProc = new byte[(int) (iToCFrmCount + lTotalBytesSz)];
                        int byteSrc = iHdrIdx;
                        int byteDest = 0;
                        // Interleave each ToC entry with its frame data
                        for (int i = 0; i < iToCFrmCount; i++){
                            int iTriValue = (m_AmrToC[i] >> 3) & 0xf;
                            int iBlockSz = AMRBlockSize[iTriValue];

                            dataProc[byteDest++] = m_AmrToC[i];
                            System.arraycopy(aPacket.data(), byteSrc, dataProc, byteDest, iBlockSz);
                            byteSrc += iBlockSz;
                            byteDest += iBlockSz;
                        }
        				// There is frame available
        				// call the AMR decoder to retrieve uncompressed data into PCM data 
        				DecodeAmrFrame(aPacket.GetTimeStamp(), dataProc, 0, dataProc.length);
                        
        			} // end of frame extraction
        		}else{  // bandwidth-efficient mode
                    if (aPacket.Marker()){ // marker bit set, there is rtp frame available for decoding
                        // The payload from byte 12 is handed over unchanged and walked as
                        // byte-aligned ToC/frame pairs.
                        DecodeAmrFrame(aPacket.GetTimeStamp(), aPacket.data(), 12, aPacket.PayloadSize());
                    } // end of frame extraction
                }
        	}
            // Wait for next message to process
            try {
				// No timeout; woken by packetReady's notify or by the interrupt from setState(0).
				synchronized (this){
					if (m_iPktNum == 0){
						wait();
					}
				}
			} catch ( InterruptedException e ) {
				// After an interrupt the loop re-checks m_State and exits if it is no longer 1.
				e.printStackTrace();
			}
		}
	}
}
