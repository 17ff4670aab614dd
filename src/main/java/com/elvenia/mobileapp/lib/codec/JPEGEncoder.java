/*
 * Compresses frames to JPEG at quality 85 and splits each image into RTP packets, each with a
 * 7-byte snapshot header; the first packet also carries a length-prefixed "SnapShot<n>" caption
 * ahead of the image bytes. addRTPSender must run first, because it supplies the sender that
 * builds and sends packets and it seeds the frame clock; without it the YuvImage encoders return
 * null. Packets collect in a shared queue, which a background task drains at one packet every 50
 * ms. The location variant writes the JPEG to a fixed file, adds GPS EXIF tags there and reads the
 * file back before packetizing.
 */
package com.elvenia.mobileapp.lib.codec;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.location.Location;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.util.Log;

import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class JPEGEncoder {

	protected int m_Sequence = 0;
	/**
	 * Cap on the snapshot header plus payload requested per packet; createRTPPacket never asks
	 * createPacket for more than this.
	 */
	public static final int MAX_PACKET_SIZE 	= 788;
	/**
	 * One zero byte, a 16-bit snapshot number, then a 32-bit offset into the caption-plus-image
	 * stream, all big-endian.
	 */
	public static final int JPEGPacketHeaderSize = 7;
	/**
	 * Width of the big-endian caption-length field; JpegDecoder parses with the same constant.
	 */
	public static final int JPEGFrameHeaderSize  = 2;
	
	/**
	 * Scratch header reused for every packet, rewritten before each copy.
	 */
	byte[] m_JPEGPacketHeader = new byte[JPEGPacketHeaderSize];
	/**
	 * Filled by createRTPPacket and emptied from the front by SendingJPEGAsyncTask.
	 */
	Vector<RTPPacket> m_JpegPackets = new Vector<RTPPacket>();
	/**
	 * Only its low 16 bits reach the packet header; the full value is used in the caption.
	 */
	private int m_SnapShotCount = 0;
	
	private int m_Format = 0;

	private RTPSender m_RTPSender = null;

	private int m_SyncSource = 2;
	
	/**
	 * Set per image in createRTPPacket to the whole seconds and the remaining milliseconds of
	 * wall-clock time.
	 */
	private long  	 m_NTPTimeSec = 0;
	private long     m_NTPTimeFracSec = 0;  
	/**
	 * RTP timestamp in milliseconds, advanced by the wall-clock gap since the previous image,
	 * measured first from the systemTime given to addRTPSender.
	 */
	private long     m_iTimestamp = 0;
	private long     m_DiffTimeInMilli = 0;
	private long     m_LastFrameTimeInMilli = 0;
	/**
	 * Read and written only while holding the encoder's lock, so a new sending task starts only
	 * when none has reported itself finished.
	 */
	private boolean   m_bOnSendingPackets = false;
	
	private static JPEGEncoder instance = null;
	
	private static final String TAG = "JPEGEncoder";
	/**
	 * Single scratch path shared by both file-writing encoders and overwritten on each call.
	 */
	private static final String JPEG_FILE = "/sdcard/mviewSnapshots/temp.jpeg";
	
	protected JPEGEncoder()
	{
    	m_Format = 98;
	}
	
	/**
	 * The first call creates the shared encoder, and later calls return it, so the counters and
	 * packet queue persist across callers.
	 */
	public static JPEGEncoder getInstance()
	{
		if ( instance == null)
		{
			instance = new JPEGEncoder();
		}
		return instance;
	}
	
	/**
	 * Configures the sender and resets the frame clock, so the first image's timestamp step is
	 * measured from systemTime.
	 */
	public void addRTPSender(RTPSender mediastream, long systemTime)
	{
		m_RTPSender = mediastream;
		m_RTPSender.setFormat(m_Format);
		m_RTPSender.setSyncSource(m_SyncSource);
		m_LastFrameTimeInMilli = systemTime;
	}
	
	public long getLastTS()
	{
		return m_iTimestamp;
	}

	private synchronized void startSending()
	{
		if ( !m_bOnSendingPackets )
		{
			m_bOnSendingPackets = true;
			new SendingJPEGAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	/**
	 * Returns the JPEG bytes, or null if there is no sender or compression fails.
	 */
	public byte[] encoding(YuvImage yuvImage)
	{
		
		if (m_RTPSender == null)
			return null;

		m_RTPSender.startRTCPReportSingle();
		m_SnapShotCount++;    // snapshot start from 1

	    int width = yuvImage.getWidth();
	    int height = yuvImage.getHeight();
	    // Convert to Jpeg to a temporary buffer 
	    ByteArrayOutputStream m_OutputStream = new ByteArrayOutputStream(width * height * 12);
	    // On failure the snapshot count has already advanced, so that number is not used by any
	    // packet.
	    if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 85, m_OutputStream))
	    	return null;

	    byte[] image = m_OutputStream.toByteArray();
	        
	    createRTPPacket(image);
	    m_RTPSender.startRTCPReportSingle();	    
	    startSending();
	    
	    return image;
	}
	
	/**
	 * Neither advances the snapshot count nor starts the sending task, so its packets reuse the
	 * current number and go out only when a sending task next runs.
	 */
	public void encodingBitmap(Bitmap image)
	{
	    int width = image.getWidth();
	    int height = image.getHeight();
		ByteArrayOutputStream m_OutputStream = new ByteArrayOutputStream(width * height * 12);
		image.compress(Bitmap.CompressFormat.JPEG, 85, m_OutputStream);
		byte[] byteArray = m_OutputStream.toByteArray();
        File newFile = new File(JPEG_FILE);
	        
        OutputStream outStream;
        try {
			outStream = new FileOutputStream(newFile.getAbsolutePath());
			outStream.write(byteArray, 0, byteArray.length);
			outStream.flush();
			outStream.close();
		} 
        catch (IOException e)
        {
			Log.e(TAG, "Error " +e.getMessage());
		}
        
        createRTPPacket(byteArray);
	}
	
	/**
	 * Unlike the plain variant, it sends and returns the file contents after EXIF tagging, falling
	 * back to the bare JPEG if the read-back fails.
	 */
	public byte[] encoding(YuvImage yuvImage,Location location)
	{
		
		if (m_RTPSender == null)
			return null;

		m_RTPSender.startRTCPReportSingle();
		m_SnapShotCount++;    // snapshot start from 1

	    int width = yuvImage.getWidth();
	    int height = yuvImage.getHeight();
	    // Convert to Jpeg to a temporary buffer 
	    ByteArrayOutputStream m_OutputStream = new ByteArrayOutputStream(width * height * 12);
	    if (!yuvImage.compressToJpeg(new Rect(0, 0, width, height), 85, m_OutputStream))
	    	return null;

	    byte[] byteArray = m_OutputStream.toByteArray();
	    Log.e(TAG, "+++++++++ encoding +++++++ " +(width * height * 12));
        File newFile = new File(JPEG_FILE);
	        
        OutputStream outStream;
        try {
			outStream = new FileOutputStream(newFile.getAbsolutePath());
			outStream.write(byteArray, 0, byteArray.length);
			outStream.flush();
			outStream.close();
			Log.e(TAG, "+++++++++ write in file +++++++ " +newFile.length());
		} 
        catch (IOException e)
        {
			Log.e(TAG, "Error " +e.getMessage());
		}
        
        try
        {
			// Tags are written into the scratch file, which is why the JPEG is saved to disk
			// first.
			ExifInterface exif = new ExifInterface(JPEG_FILE);
			// input location
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, StringUtils.convertGeoLocation(location.getLatitude()));
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, StringUtils.convertGeoLocation(location.getLongitude()));
			// A latitude of exactly 0 is tagged S, and a longitude of 0 is tagged W.
			exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, location.getLatitude() > 0 ? "N" : "S");
			exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, location.getLongitude() > 0 ? "E" : "W");
			if(location.hasAltitude())
			{
				// Stored as a rational in thousandths of a metre: -12.3456 m becomes "12346/1000"
				// with reference "1".
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, Math.round(Math.abs(location.getAltitude()) * 1000) + "/1000");
				// In EXIF, altitude reference 0 means above sea level and 1 below.
				exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, location.getAltitude() < 0 ? "1" : "0");
			}
			
			// save EXIF attributes to file
			exif.saveAttributes();
		} 
		catch (IOException e) {
			e.printStackTrace();
		}
        
        File newJPEGFile = new File(JPEG_FILE);
	    
	    // read back the JPEG file with EXIF attributes
	    
	    InputStream inStream;
	    try {
	    	inStream = new FileInputStream(newJPEGFile.getAbsolutePath());
			// Sized from the file length after saveAttributes, so the buffer includes the added
			// EXIF bytes.
			byteArray = new byte[(int) newJPEGFile.length()];
			Log.e(TAG, "+++++++++ read file with EXIF +++++++ " +newJPEGFile.length());
			inStream.read(byteArray, 0, (int) newJPEGFile.length());
			createRTPPacket(byteArray);
			inStream.close();
		} 
	    catch (IOException e)
	    {
			Log.e(TAG, "Error " +e.getMessage());
		}
	    
	    
	        
	    m_RTPSender.startRTCPReportSingle();	    
	    startSending();
	    
	    return byteArray;
	}
	
	/**
	 * Splits data into packets. Example: a 2000-byte image with caption "SnapShot1" (9 bytes, 11
	 * with its length) gives a first packet of 11 + 770 image bytes, a second of 781 bytes at
	 * frame offset 781, and a last, marked packet of 449 bytes at offset 1562.
	 */
	private boolean createRTPPacket(byte[] data)
    {
		 int src_offset = 0;
	     boolean bRet = false;
	     boolean marker =false;
	     final int image_size = data.length;
	     boolean firstPacket = true;

	     String Caption = new String((new StringBuilder()).append("SnapShot").append(Integer.toString(m_SnapShotCount)).toString());  
	     byte[] Caption_bytes = null;
	     try
	     {
	    	 Caption_bytes = Caption.getBytes("UTF-8");
	     }
	     catch(Exception ex)
	     {
	    	 return bRet;
	     }   
	     byte[] captionField = null;
	     
	     final int CaptionSize = Caption_bytes.length;
	     int packet_size;
	    // Example: 1234567 ms gives 1234 seconds and 567 milliseconds.
	    final long currTime = System.currentTimeMillis();
	    m_NTPTimeSec = currTime/1000;
	    m_NTPTimeFracSec = currTime - 1000*m_NTPTimeSec;
	    m_DiffTimeInMilli = currTime - m_LastFrameTimeInMilli;
	    m_LastFrameTimeInMilli = currTime; 
	    m_iTimestamp += m_DiffTimeInMilli;
	    
		while ( src_offset < image_size)
         {
		   // The caption and its length field occupy space only in the first packet.
		   final int caption_room = firstPacket ? CaptionSize + JPEGFrameHeaderSize : 0;
		   // If the rest fits, this is the last packet and gets the marker; otherwise it is filled
		   // to the maximum.
		   if ( (MAX_PACKET_SIZE - JPEGPacketHeaderSize - caption_room ) >= (image_size - src_offset))
		   {
				   packet_size = image_size - src_offset + caption_room;
				   marker = true;
		   }
		   else
		   {
				packet_size = MAX_PACKET_SIZE - JPEGPacketHeaderSize ;
		   }		   
		  RTPPacket rtppacket =  m_RTPSender.createPacket(m_iTimestamp, m_NTPTimeSec, m_NTPTimeFracSec, (JPEGPacketHeaderSize + packet_size));
           rtppacket.Setmarker(marker);
           // add JPEG header
           int frame_offset = src_offset;

           if ( firstPacket )
           {
        	   // caption length (2 bytes, big endian) followed by the caption
        	   captionField = new byte[CaptionSize + JPEGFrameHeaderSize];
        	   captionField[0] = (byte)(CaptionSize>>8 & 0x0ff);
         	   captionField[1] = (byte)(CaptionSize & 0x0ff);
         	   System.arraycopy(Caption_bytes, 0, captionField, JPEGFrameHeaderSize, CaptionSize);
         	 
           }
           else
        	   frame_offset += CaptionSize + JPEGFrameHeaderSize;
           
           
           m_JPEGPacketHeader[0] = 0;
           m_JPEGPacketHeader[1] = (byte)(m_SnapShotCount>>8 & 0x0ff);
           m_JPEGPacketHeader[2] = (byte)(m_SnapShotCount & 0x0ff);
           m_JPEGPacketHeader[3] = (byte)(frame_offset>>24 & 0xff);
           m_JPEGPacketHeader[4] = (byte)(frame_offset>>16 & 0x0ff);
           m_JPEGPacketHeader[5] = (byte)(frame_offset>>8 & 0x0ff);
           m_JPEGPacketHeader[6] = (byte)(frame_offset & 0x0ff);
           // copy JPEG header + JPEG data to packet (after the 12 byte RTP header)
           System.arraycopy( m_JPEGPacketHeader, 0, rtppacket.data(), 12, JPEGPacketHeaderSize);
           if ( firstPacket )
           {
        	   System.arraycopy(captionField, 0, rtppacket.data(), 12 + JPEGPacketHeaderSize, CaptionSize+JPEGFrameHeaderSize);
               // Only packet_size minus the caption field comes from the image in the first
               // packet.
               System.arraycopy( data, src_offset, rtppacket.data(), 12 + JPEGPacketHeaderSize + CaptionSize + JPEGFrameHeaderSize, packet_size - JPEGFrameHeaderSize - CaptionSize);       	   
               src_offset += packet_size - JPEGFrameHeaderSize - CaptionSize;
               firstPacket = false;
           }
           else
           {
               System.arraycopy( data, src_offset, rtppacket.data(), 12 + JPEGPacketHeaderSize, packet_size);
               src_offset += packet_size;
           }
           
           m_JpegPackets.add(rtppacket);
        }
		bRet = true;
		return bRet;
    }
	
	/**
	 * Sends queued packets until the queue is found empty, then clears the running flag under the
	 * same lock that startSending checks.
	 */
	private class SendingJPEGAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackgroundSafe(Void ... params)
		{
			while (true)
			{
				synchronized (JPEGEncoder.this)
				{
					if (m_JpegPackets.isEmpty())
					{
						m_bOnSendingPackets = false;
						break;
					}
				}
				try
				{
					// Paces output to at most one packet per 50 ms.
					Thread.sleep(50);
				} 
				catch (InterruptedException e) 
				{
					e.printStackTrace();
				}
				m_RTPSender.sendRTPPacket(m_JpegPackets.remove(0));
				m_RTPSender.packetReady();
			}
			return true;
		}
	}

}
