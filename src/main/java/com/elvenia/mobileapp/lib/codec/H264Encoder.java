package com.elvenia.mobileapp.lib.codec;

import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Process-wide encoder. Raw frames are copied in by encode(), compressed by the native H.264
 * encoder on EncoderThread, and sent as RTP packets through the attached RTPSender.
 */
public class H264Encoder
{
	final private static String TAG = "VideoProcessing";
	private final static boolean VERBOSE = false;
	private static final int VIDEO_BUFFER_SIZE = 40000; // Output buffer for SPS / PPS / encoded frames
	
	/**
	 * Includes the 12-byte RTP header, so NAL units over 988 bytes are fragmented into packets
	 * carrying at most 986 data bytes plus 2 FU bytes.
	 */
	private int MAX_PACKET_SIZE = 1000;
	private int MAX_RAW_SIZE = 16;
	/**
	 * Index of the NAL header byte that isKeyFrame reads; the send offsets in softwareEncoding are
	 * derived from it.
	 */
	private int H264_OFFSET = 3;
	
	static {
        System.loadLibrary("ffmpeg");
		System.loadLibrary("ffmpeg-codec");
	}
	
	public byte[] m_RawVideoBuffer;									// Buffer for piping Video Frames from generator to encoder.
	private byte[] m_VideoBuffer = new byte[VIDEO_BUFFER_SIZE];    	// Encoder output (e.g. encoded video data going into an mp4 file or into a transmitter)
    private byte[] m_SPS = null;
    private byte[] m_PPS = null;
    private byte[] m_FUHeader = new byte[]{ 0, 0 };
    private boolean writeInFile = false;
    private boolean writeInFileStart = false;
			
	private boolean m_EncodingActive = false;
	private boolean m_ForceKeyFrame = true;
	private int m_Codec = 0;
	private int m_RawBufSize = 0;	
	private FileOutputStream m_LocalFile = null;

	//Test multithread
	boolean encoding = false;
	boolean newframe = false;
	boolean stopencoding = false;
	boolean threadstarted = false;
	private int gop_frames = 0;
	
	// RTP sender
    private RTPSender m_RTPSender = null;  

    // RTCP
	private long m_NTPTimeSec = 0;									// NTP timestamp in seconds
	private long m_NTPTimeFracSec = 0;								// NTP timestamp, fractions of seconds (ms)

    // RTP
	protected int m_Sequence = 0;								// RTP sequence number (16 bit, non transparent to some packages, various endianness)
	private int m_iViewer = 0;
	private long m_iTimestamp = 0;    						    // RTP timestamp (90 kHz)
	private long m_DiffTimeInMilli = 0;
	private int m_iFramerate = 10;
	private long m_LastFrameTimeInMilli = 0;

	private EncoderThread m_EncoderThread = null;
	
	// L I F E   C Y C L E --------------------------------------------------------------------------------------------------
		
	private static H264Encoder instance = null;
	
	/**
	 * Created lazily on first call, and the same instance is returned afterwards.
	 */
	static public H264Encoder getInstance() {
	      if (instance == null) {
		         instance = new H264Encoder();
	      }
	      return instance;
	}
	/**
	 * Constructor
	 */
	protected H264Encoder() {
		if(writeInFile){
			try {
				m_LocalFile = new FileOutputStream(new File(Environment.getExternalStorageDirectory() + "/mviewRecording/test.264"));
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * 
	 * @param mediastream    reference to stream
	 */
	public void addRTPSender(RTPSender mediastream, long systemTime) {
		// Must be called before startEncoding, including after every stopEncoding, which clears
		// the sender.
		m_RTPSender = mediastream;
		// 96 is the first RTP dynamic payload type.
		m_RTPSender.setFormat(96);
		m_LastFrameTimeInMilli = systemTime;
	}
	
	public void hasViewer(boolean has_viewer)
	{
		// Counts viewers; packets are only sent while the count is above zero, and it never drops
		// below zero.
		if(has_viewer)
			m_iViewer++;
		else
			m_iViewer--;
		
		if(m_iViewer <= 0)
			m_iViewer = 0;
	}
	
	/**
	 * Entry: Stop video stream background thread (does not join, stops async)
	 */
	public void stopEncoding() {

		m_EncodingActive = false;
		EncoderThread thread = m_EncoderThread;
		synchronized (thread != null ? thread : this) {
		
		// While a frame is in flight, the encoder thread closes the native encoder after that
		// frame; otherwise it is closed right here.
		if(encoding == true){
			stopencoding = true;
		}else{
			stopEncoder();
		}
				
		if(writeInFile){
			try {
				m_LocalFile.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		this.m_NTPTimeSec = 0;									// NTP timestamp in seconds
		this.m_NTPTimeFracSec = 0;								// NTP timestamp, fractions of seconds (ms)
		this.m_Sequence = 0;									// RTP sequence number (16 bit, non transparent to some packages, various endianness)
		this.m_iViewer = 0;
		this.m_iTimestamp = 0;    						    // RTP timestamp (90 kHz)
		this.m_DiffTimeInMilli = 0;
		this.m_LastFrameTimeInMilli = 0;
		m_RTPSender = null;
		this.gop_frames = 0;
		if(thread != null)
			thread.notify();
		}
	}
	
	private void stopEncoder(){
		naCloseEncoder();
		stopencoding = false;
		encoding = false;
	}

	
	/**
	 * Start the Encoder
	 */
	public void startEncoding() {

		m_EncodingActive = true;
		m_ForceKeyFrame = true;
		encoding = false;
		gop_frames = 0;
		if(m_EncoderThread != null){
			m_EncoderThread = null;
		}
		m_EncoderThread = new EncoderThread();
		m_EncoderThread.start();
		stopencoding = false;
		// Dereferences m_RTPSender, so addRTPSender must have run first.
		m_RTPSender.startRTCPReportSingle();
	}
	
	public void forceKeyFrame() {
		m_ForceKeyFrame = true;
	}
	
	public void initBuffer(int srcWidth, int srcHeight){
		// YUV420 uses 1.5 bytes per pixel, e.g. 640x480 gives 460800 bytes.
		m_RawBufSize = srcWidth * srcHeight * 3 / 2;
		m_RawVideoBuffer = new byte[m_RawBufSize];
	}

	/**
	 * Initialize the encoder. 
	 */
	public int initializeVideoEncoder(int srcWidth, int srcHeight, int width, int height, int bitrate, int framerate, int codec) {

		int r = 0;
		m_EncodingActive = false;
		encoding = false;

		m_iFramerate = framerate;
		if (VERBOSE) Log.d(TAG, "Source width = " + srcWidth + " Source height = " + srcHeight + " Target width = " + width + " Target height = " + height + " Bitrate = " + bitrate + " Framerate = " + framerate + " codec = " + codec);
		
		// The first output into m_VideoBuffer is the SPS/PPS header, not a frame.
		r = naInitH264Encoder(width, height, bitrate, framerate, codec, m_VideoBuffer);
		
		if (r > 0) {
			// Parse H264 format: Separate SPS and PPS
			parserH264(r);
			
			if(writeInFile){
				try {
					m_LocalFile.write(m_VideoBuffer, 0, r);
					m_LocalFile.flush();
				} catch (IOException e) {
					e.printStackTrace();
				}         
			} // Reuse and fill m_VideoBuffer as the next output is an encoded frame

			// The scaler is set up only when the encoder returned header bytes; otherwise the
			// encoder's result is returned.
			r = naInitScaler(srcWidth, srcHeight);
		}
		return r;
	}
	
	/**
	 * Extracts SPS and PPS from the encoder output buffer and copies them to member variables
	 *
	 * SPS:
	 * The sequence parameter set NAL unit consists of a header and a body.
	 * 7.3.2 Sequence parameter set RBSP syntax
	 * seq_parameter_set_rbsp( ) {
	 *     profile_idc                       u(8)
	 *     constraint_set0_flag              u(1)
	 *     constraint_set1_flag              u(1)
	 *     constraint_set2_flag              u(1)
	 *     constraint_set3_flag              u(1)
	 *     reserved_zero_4bits  // equal to 0 u(4)
	 *     level_idc                         u(8)
	 *     ...
	 * 
	 * @param len    number of bytes in m_VideoBuffer, NAL units start with 0x00 0x00 0x00 0x01
	 */
	private void parserH264(int len) {
		// Use separators to recognize SPS/PPS
	    int startSPS = 0;
    	int endSPS = 0;
		// Stops at len-3 so that i+3 stays inside the data.
		for (int i = 0; i < (len - 3); i++) {	
			if((m_VideoBuffer[i] == 0) && (m_VideoBuffer[i+1] == 0) && (m_VideoBuffer[i+2] == 0) && (m_VideoBuffer[i+3] == 1) ) {
				if ( startSPS != 0) {
					endSPS = i;
					break;
				}
				// Set from the first start code: the SPS starts here, after 4 start code bytes.
				// The next start code ends the SPS, and everything after its 4 bytes up to len is
				// the PPS.
				startSPS = i + 4;	// start of the SPS payload
			}
		}
		//Separate into SPS and PPS bytes
		if (startSPS > 0 &&  endSPS > startSPS) {
			m_SPS = new byte[endSPS - startSPS];
			System.arraycopy(m_VideoBuffer, startSPS, m_SPS, 0, endSPS - startSPS);
			m_PPS = new byte[len - endSPS - 4];
			System.arraycopy(m_VideoBuffer, endSPS + 4, m_PPS, 0, len - endSPS -4);
		}
	}
	
	/**
	 * Returns the profile from a SPS NAL Unit for the sprop-parameter-sets used in e.g. SDP
	 */
	public int getH264Profile() {
		if (m_SPS == null)
			return -1;
		else	
			return m_SPS[1];
	}
	
	/**
	 * Returns the level from a SPS NAL Unit for the sprop-parameter-sets used in e.g. SDP
	 */
	public int getH264Level() {
		if (m_SPS == null)
			return -1;
		else	
			return m_SPS[3];	
	}

	public byte[] getSPSData()
	{
		return m_SPS;
	}
	
	public int getSPSDataLen()
	{
		// Throws if no SPS was parsed.
		return m_SPS.length;
	}
	
	public byte[] getPPSData()
	{
		return m_PPS;
	}
	
	/**
	 * Returns the length of the PPS NAL Unit
	 */
	public int getPPSDataLen() {
		return m_PPS.length;
	}
	
	/**
	 * Returns profile and level as six hex digits (profile, 00, level), or null without SPS
	 */
	public String getH264ProfileLevel() {
		if (m_SPS == null)
			return null;
		else {
				// The masks keep each digit in 0..15 even for negative bytes. E.g. profile 66 and
				// level 30 give "42001e". The middle byte is always "00", not the constraint
				// flags.
				char[] profile_level = { StringUtils.s_HexCharsLower[(getH264Profile() >> 4) & 0x0F],
						                 StringUtils.s_HexCharsLower[getH264Profile() & 0x0F],
						                 StringUtils.s_HexCharsLower[0],
						                 StringUtils.s_HexCharsLower[0],
						                 StringUtils.s_HexCharsLower[(getH264Level() >> 4) & 0x0F],
						                 StringUtils.s_HexCharsLower[getH264Level() & 0x0F] };
				return new String(profile_level);
		}	
	}
	
	/**
	 * Returns SPS and PPS as comma separated Base64 strings, or an empty string without SPS
	 */
    public String getH264ParamSets() {
    	String s = "";
    	if (m_SPS != null) {
    		s += Base64.encodeToString(m_SPS, 0, m_SPS.length, Base64.NO_WRAP);
    		s += ",";
    		s += Base64.encodeToString(m_PPS, 0, m_PPS.length, Base64.NO_WRAP);
    	}
    	return s;
    }
    
    public String getmViewH264Config()
    {
		if (m_SPS == null)
			return null;
		else {
			// 8 extra bytes for the two 4-byte start codes, e.g. SPS 10 and PPS 4 give 22 bytes,
			// or 44 hex characters.
			byte[] config = new byte[8 + m_SPS.length + m_PPS.length];
			config[0] = 0;
			config[1] = 0;
			config[2] = 0;
			config[3] = 1;
			System.arraycopy(m_SPS, 0, config, 4, m_SPS.length);
			config[4 + m_SPS.length + 0] = 0;
			config[4 + m_SPS.length + 1] = 0;
			config[4 + m_SPS.length + 2] = 0;
			config[4 + m_SPS.length + 3] = 1;
			System.arraycopy(m_PPS, 0, config, 4 + m_SPS.length + 4, m_PPS.length);
			return StringUtils.HexEncode(config);
		}
    }
    
    public boolean isKeyFrame(int len)
    {
    	boolean bKeyFrame = false;
    	
    	// Test for I-Frame
		if ( (m_VideoBuffer[H264_OFFSET] & 0x1F) == 5 )  {
			bKeyFrame = true;
		}
    	
    	return bKeyFrame;
    }

	/**
	 * Copies a raw frame and wakes the encoder thread, if no frame is being encoded
	 */
	public void encode(byte[] buf)
	{
		// Frames are dropped while inactive, while the previous frame is still encoding, or when
		// larger than the raw buffer.
		if(m_EncodingActive && !encoding && buf.length <= m_RawBufSize)
    	{
    		encoding = true;
    		System.arraycopy(buf, 0, m_RawVideoBuffer, 0, buf.length);
    		// Create RTCP NTP Timestamp
    		long currTime = System.currentTimeMillis();
    		// E.g. 1234567 ms gives 1234 s and 567 ms.
    		m_NTPTimeSec = currTime / 1000;
    		m_NTPTimeFracSec = currTime - m_NTPTimeSec * 1000;
       		
    		m_DiffTimeInMilli = currTime - m_LastFrameTimeInMilli;
       		m_LastFrameTimeInMilli = currTime;
       		
       		// Calculate timestamp for next frame
       		m_iTimestamp += m_DiffTimeInMilli * 90;
       		
    		newframe = true;
    		if(m_EncoderThread != null)
    			m_EncoderThread.encode();
    	}
	}
	
	public void softwareEncoding()
	{
    	newframe = false;

    	// Generate some keyframes to give new receivers quicker the chance to 
    	// start a stream
    	if (gop_frames == m_iFramerate * 2) {
        	m_ForceKeyFrame = true;
    		m_RTPSender.startRTCPReportSingle(); 
    	}
    	

    		
    	// Frames are encoded even without viewers, so the encoder state stays continuous.
    	int coded_len = naH264EncodeFrame(m_RawVideoBuffer, m_ForceKeyFrame, m_VideoBuffer, VIDEO_BUFFER_SIZE);
    	
     	if (coded_len > 0) {
     		
    		boolean bKeyFrame = isKeyFrame(coded_len);

			if (m_ForceKeyFrame && bKeyFrame)
			{
				m_ForceKeyFrame = false;
				gop_frames = 0;
			}
			
			// Create RTP packets
			if(m_iViewer > 0 && m_RTPSender != null)
			{
				// SPS and PPS go out before each key frame with the same timestamp, so a receiver
				// can start decoding there.
				if(bKeyFrame){
					createRTPPacketsForFrame(m_SPS, 0, m_SPS.length, true, true);  
					createRTPPacketsForFrame(m_PPS, 0, m_PPS.length, false, true);
					createRTPPacketsForFrame(m_VideoBuffer, H264_OFFSET, coded_len - H264_OFFSET, false, false);
				}
				else{
					createRTPPacketsForFrame(m_VideoBuffer, H264_OFFSET+1, coded_len - H264_OFFSET -1, false, false);
    			}
				
				m_RTPSender.packetReady();

				if(writeInFile){
					if(!writeInFileStart){
						if(bKeyFrame){
							writeInFileStart = true;
						}
					}
					if(writeInFileStart){
						try {
							m_LocalFile.write(m_VideoBuffer, 0, coded_len);
							m_LocalFile.flush();
						} catch (IOException e) {
							e.printStackTrace();
						}    		
					}
				}
			}
			gop_frames++;
    	}
     	// Clearing this lets encode() accept the next frame.
     	encoding = false;
	}
	
	
	/**
	 * Splits a NAL unit into RTP packets (FU-A fragmentation for large units) and sends them
	 * 
	 * @param buf         buffer holding the NAL unit
	 * @param offset      start of the NAL unit in buf
	 * @param frameSize   size of the NAL unit
	 * @param parameters  true for SPS / PPS, which are not marked as end of frame
	 */
	private void createRTPPacketsForFrame(byte[] buf, int offset, int frameSize, boolean accessPoint, boolean parameters)
	{
		boolean fragmented = false;
		boolean firstSegment = true;
		byte nalUnitType = buf[offset];
		int packetSize = frameSize;
		int bytesToWrite = frameSize;
		int bytesWritten = 0;
		boolean marker = false;
		
		// Only units that do not fit into one packet are fragmented.
		if (frameSize > (MAX_PACKET_SIZE - 12))
		{
			fragmented = true;
			// In FU-A the original NAL header byte is not sent; its bits are spread over the two
			// FU bytes.
			bytesWritten++; 										// Skip the NAL header, it is carried in the FU header
		}
		
		while (bytesWritten < bytesToWrite)
		{
			marker = false;
			
			if (fragmented)	{
				// E.g. frameSize 2000: 986 + 986 + 27 data bytes in three packets, with the marker
				// set on the last one.
				packetSize = MAX_PACKET_SIZE - 12;
				if (packetSize >= (bytesToWrite - bytesWritten + 2)) {
					packetSize = bytesToWrite - bytesWritten + 2;
					marker = true;
				}
			}
			else
			{
				if (!parameters)
					marker = true;   // Do not mark SPS, PPS as End of Frame (though for our test cases is not a problem)
			}
			
			// The size passed includes the 2 FU bytes, which are subtracted below.
			RTPPacket packet = 
	    		m_RTPSender.createPacket(m_iTimestamp, m_NTPTimeSec, m_NTPTimeFracSec, packetSize);

			// Create payload in packet
			if (fragmented) {
				packetSize = packetSize - 2;
				// Buffer makes room for FU header
				m_FUHeader[0] = (byte)((nalUnitType  & 0xE0) | 28);
				m_FUHeader[1] = (byte)( nalUnitType  & 0x1F );
				if (firstSegment) {
					m_FUHeader[1] |= 0x80;
					firstSegment = false;  
				}				
				if (marker)
			    	m_FUHeader[1] |= 0x40;	

				// The payload starts after the 12-byte RTP header.
				System.arraycopy(m_FUHeader, 0, packet.data(), 12, 2);
				System.arraycopy(buf, offset + bytesWritten, packet.data(), 12 + 2, packetSize);
			}
			else {
				System.arraycopy(buf, offset + bytesWritten, packet.data(), 12, packetSize);
			}

			if (marker)	{
				packet.Setmarker(true);
			}
			
			//Send RTP packet
	    	m_RTPSender.sendRTPPacket(packet);
	    	bytesWritten += packetSize;
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------
	// N A T I V E   C A L L S
	//-----------------------------------------------------------------------------------------------------------------------
	
	/**
	 * Initializes the encoder for a given output size, bitrate, framerate and codec
	 */
    private static native int naInitEncoder(int width, int height, int bitrate, int framerate, int codec, byte[] pVideoBuffer);
    private static native int naInitH264Encoder(int width, int height, int bitrate, int framerate, int codec, byte[] pVideoBuffer);
    
    /**
     * Initialize scaler
     * 
     * @param srcWidth
     * @param srcHeight
     */
    private static native int naInitScaler(int srcWidth, int srcHeight);

    /**
     * Encodes one frame of RAW YUV420
     * 
     * @param pYUV420PlanarImage
     * @param IFrame
     * @param pCodedFrame
     * @param lSize
     */
    private static native int naEncodeFrame(byte[] pYUV420PlanarImage, boolean IFrame, byte[] pCodedFrame, int lSize);  
    private static native int naH264EncodeFrame(byte[] pYUV420PlanarImage, boolean IFrame, byte[] pCodedFrame, int lSize);  

    /**
     * Close encoder
     */
    private static native void naCloseEncoder();
    
    //-----------------------------------------------------------------------------------------------------------------------
    // T H R E A D
    //-----------------------------------------------------------------------------------------------------------------------
    
    public class EncoderThread extends Thread
    {
    	/**
    	 * Wakes run() from its wait; synchronized because notify needs the monitor.
    	 */
    	public synchronized void encode()
    	{
    		notify();
    	}
    	
    	@Override
    	public synchronized void run() {
    		
    		while(m_EncodingActive) {
	   	    	if(newframe){
	   	    		softwareEncoding();
	   	    	}
	   	    	if(!stopencoding){
					try {
						wait();
					} catch (Exception e) {
						e.printStackTrace();
					}
	   	    	}
	   	    	else{
	   	    		break;
	   	    	}
    		}
    		// The encoder is closed on this thread after the current frame, then the thread
    		// exits.
    		if(stopencoding)
    			stopEncoder();
    	}
    }
}
