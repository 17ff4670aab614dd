/*
 * Holds the raw bytes of one RTCP packet or compound packet, either copied from a buffer at an
 * offset or allocated empty and filled through Payload.
 */
package com.elvenia.mobileapp.lib.rtp;

public class RTCPPacket 
{
	byte[]  _data;
	int _size;
	
	/**
	 * Cast to byte these values are negative, so they match a signed byte read straight from a
	 * packet, as RTCP's switch does.
	 */
	public final static byte RTCP_SENDER_REPORT = (byte)200;
	public final static byte RTCP_RECEIVER_REPORT = (byte)201;
	public final static byte RTCP_SOURCE_DESCRIPTION = (byte)202;
	public final static byte RTCP_GOOD_BYE = (byte)203;
	public final static byte RTCP_APPLICATION = (byte)204;

	public RTCPPacket(int aSize)
	{
		_data = new byte[aSize];
		_size = aSize;
	}
	
	public RTCPPacket(int aSize, byte[] data, int offset)
	{
		_data = new byte[aSize];
		System.arraycopy(data, offset, _data, 0, aSize);
		_size = aSize;
	}
	
	/**
	 * Returns the internal array itself; the Format methods fill a packet by copying into it.
	 */
	public byte[] Payload()
	{
		return _data;
	}
	
	public int Size()
	{
		return _size;
	}
}
