/*
 * Holds the fields of an RTCP sender report, either parsed from bytes or set one by one, and
 * serialises them into a 28-byte packet. Its static big-endian helpers writeInt and ReadInt are
 * also used by RTCP and RTCPReceiverReport to build and read reports. convertToNtpTime and
 * getNtpTimeInPipelineUnits convert between a time in given units and 32.32 fixed-point NTP form.
 */
package com.elvenia.mobileapp.lib.rtp;

public class RTCPSenderReport {
	
private static final String LOG_TAG = RTCPSenderReport.class.getSimpleName();
	
	private int  m_iSyncSource;
	private long m_iNTPTimeSec;
	private long m_iNTPTimeFracSec;
	private long m_iRtpTimestamp;
    private int  m_iPacketCount;
    private int  m_iOctetCount;
    
	public RTCPSenderReport()
	{
		
	}
	
	/**
	 * Fields are read at fixed offsets from index 0: SSRC at 4, NTP seconds at 8 and fraction at
	 * 12, RTP time at 16, counts at 20 and 24; a buffer failing the check leaves every field zero.
	 */
	public RTCPSenderReport(byte[] buffer)
	{
		// Only version 2 sender reports are parsed
		if(buffer != null && buffer.length >= 28 && (buffer[0] & 0xC0) == 0x80 && buffer[1] == RTCPPacket.RTCP_SENDER_REPORT) {
			
			// SSRCs of 2^31 and above become negative ints here.
			m_iSyncSource = (int) ReadInt(buffer, 4);
			// NTP timestamp
			m_iNTPTimeSec = ReadInt(buffer, 8);
			
			if(m_iNTPTimeSec < 0)	m_iNTPTimeSec = 0 - m_iNTPTimeSec;
			m_iNTPTimeFracSec = ReadInt(buffer, 12);
			if(m_iNTPTimeFracSec < 0)	m_iNTPTimeFracSec = 0 - m_iNTPTimeFracSec;
			// RTP timestamp matching the NTP timestamp
			m_iRtpTimestamp = ReadInt(buffer, 16);
			if(m_iRtpTimestamp < 0)	m_iRtpTimestamp = 0 - m_iRtpTimestamp;
			// Sender's packet count
			m_iPacketCount = (int) ReadInt(buffer, 20);
			// Sender's octet count
			m_iOctetCount = (int) ReadInt(buffer, 24);
			
		}

	}
	
	public void SetSyncSource(int aSyncSource)
	{
		m_iSyncSource = aSyncSource ;
	}
	
	public int SyncSource()
	{
		return m_iSyncSource;
	}
	
	public void SetRtpTime(int aRtpTime)
	{
		m_iRtpTimestamp = aRtpTime;
	}
	
	public long RtpTime()
	{
		return m_iRtpTimestamp;
	}
	
	public void SetSystemNtpTime(long ntpTimeSec, long ntpTimeFracSec)
	{
		m_iNTPTimeSec =  ntpTimeSec;
		m_iNTPTimeFracSec =  ntpTimeFracSec;
	}
		
	public long getNtpTimeSec()
	{
		return m_iNTPTimeSec;
	}
	
	public long getNtpTimeFracSec()
	{
		return m_iNTPTimeFracSec;
	}
	
	/**
	 * Converts to billionths of a second: seconds 2 with fraction 2^31 give 2,500,000,000; any
	 * 32-bit seconds value keeps the sum within a long.
	 */
	public long getNtpTimeInPipelineUnits()
	{
	
		return m_iNTPTimeSec*1000*1000*1000 + 
					m_iNTPTimeFracSec*1000*1000*1000/(4294967296L);
		
	}
	
	/**
	 * Whole seconds go in the upper 32 bits and the remainder is scaled by 2^32. For example, 1500
	 * with 1000 units gives (1<<32)|2147483648.
	 */
	public static long convertToNtpTime(long time, long unitsInSecond)
	{
		// An unitsInSecond of zero throws ArithmeticException.
		return (((time/unitsInSecond)<<32L)|(((time%unitsInSecond)*(1L<<32))/unitsInSecond));
	}
	
	public void SetPacketCount(int aPacketCount)
	{
		m_iPacketCount = aPacketCount;
	}
	
	/**
	 * Counts are stored as ints, so values from 2^31 upward come back negative.
	 */
	public long PacketCount()
	{
		return m_iPacketCount;
	}
	
	public void SetOctetCount( int aOctetCount)
	{
		m_iOctetCount = aOctetCount;
	}
	
	public long OctetCount()
	{
		return m_iOctetCount;		
	}

	/**
	 * Writes the same field as SetRtpTime; no separate extended value is kept.
	 */
	public void SetExtendedRtpTime(int aRtpTime)
	{
		m_iRtpTimestamp = aRtpTime;
	}
	
	public long ExtendedRtpTime()
	{
		return m_iRtpTimestamp;
	}
	
	/**
	 * Each field contributes only its low 32 bits; data is copied into a fresh 28-byte packet.
	 */
	public RTCPPacket Format()
	{

		RTCPPacket Result = new RTCPPacket(28);
		int off = 0;
		byte[] data = new byte[28];
		
		data[0] = (byte)0x80; off++;	//byte 0 of RTCP header
		data[1] = RTCPPacket.RTCP_SENDER_REPORT; off++;	//Payload type sender report(200)
		data[2] = 0; off++;
		data[3] = 6; off++;	/* Length in 32-bit words minus one */
		
		/* Sender SSRC */
		off += RTCPSenderReport.writeInt(data, off, m_iSyncSource);
		off += RTCPSenderReport.writeInt(data, off, m_iNTPTimeSec);	/* NTP Timestamp MSW */
		off += RTCPSenderReport.writeInt(data, off, m_iNTPTimeFracSec);	/* NTP Timestamp LSW */
		off += RTCPSenderReport.writeInt(data, off, m_iRtpTimestamp);
		off += RTCPSenderReport.writeInt(data, off, m_iPacketCount);
		off += RTCPSenderReport.writeInt(data, off, m_iOctetCount);
		
		System.arraycopy(data, 0, Result.Payload(), 0, Result.Size());
		
		return Result;
	}
	
	
	/**
	 * Writes the low 32 bits big-endian and returns 4 so callers advance their offset; 0x01020304
	 * becomes bytes 01 02 03 04.
	 */
	public static final int writeInt(byte[] buffer, int offset, long value) {
		buffer[offset] = (byte) ((value >> 24) & 255);
		buffer[offset + 1] = (byte) ((value >> 16) & 255);
		buffer[offset + 2] = (byte) ((value >> 8) & 255);
		buffer[offset + 3] = (byte) (value & 255 );
		return 4;
	}

	
	/**
	 * Same big-endian pattern for all 64 bits, returning 8.
	 */
	public static final int writeLong(byte[] buffer, int offset, long value)
	{
		buffer[offset] = (byte)((value >> 56) & 255);
		
		buffer[offset+1] = (byte)((value >> 48) & 255);
		
		buffer[offset+2] = (byte)((value >> 40) & 255);
		
		buffer[offset+3] = (byte)((value >> 32) & 255);
		
		buffer[offset+4] = (byte)((value >> 24) & 255);
		
		buffer[offset+5] = (byte)((value >> 16) & 255);
		buffer[offset+6] = (byte)((value >> 8) & 255);
		buffer[offset+7] = (byte)(value & 255);		
		return 8;
	}

	
	/**
	 * Reads 4 bytes big-endian as an unsigned value from 0 to 2^32-1; each negative byte is lifted
	 * by 256, so FF 00 00 01 reads as 4278190081.
	 */
	public static final long ReadInt(byte[] buffer, int offset)
	{
		long ret=0;
		
		ret = ((long)(buffer[offset] < 0? buffer[offset] + 256 : (int)buffer[offset]))  << 24 |
				 ((long)(buffer[offset + 1] < 0? buffer[offset + 1] + 256 : (int)buffer[offset+1])) << 16 |
				 ((long)(buffer[offset + 2] < 0? buffer[offset + 2] + 256 : (int)buffer[offset+2])) << 8 |
				  ((long)(buffer[offset + 3] < 0? buffer[offset + 3] + 256 : (int)buffer[offset+3]));
		return (ret & 0xffffffffL);
	}
	
	/**
	 * Leaves out the packet and octet counts.
	 */
	@Override
	public String toString()
	{
		return "m_iSyncSource = " + m_iSyncSource + 
				" NTPTimeSec " + m_iNTPTimeSec + " m_iNTPTimeFracSec " + m_iNTPTimeFracSec + 
				" Timestamp " + m_iRtpTimestamp ;
				
	}

}
