/*
 * Wraps one block of 16-bit audio samples, or a silence marker, as an IMediaBuffer with a
 * timestamp and duration. The sample constructor copies the first size elements of the caller's
 * array, so later changes to that array don't reach the frame. The silence constructor stores no
 * samples, so its size and available count are both 0. releaseBuffer passes the frame back to
 * whatever creator setCreator registered.
 */
package com.elvenia.mobileapp.lib.data;

public class AudioFrame implements IMediaBuffer
{
	long m_lTimestamp; 

	long m_lDuration;

	boolean m_bIsSilence;

	/**
	 * Nothing in this class changes offset, so it stays 0 and getAvailable returns the same value
	 * as getSize.
	 */
	int offset;

	short[] data;
	
	private int mFlags;
	
	private IMediaBufferCreator mCreator;
	
	public AudioFrame(long duration, long timestamp)
	{
		m_lTimestamp = timestamp;
		m_bIsSilence = true;
		m_lDuration =  duration;
	}

	public AudioFrame(short[] aData, int size, long aTimestamp)
	{
		// Copies only size samples: with aData of length 1024 and size 512, the frame holds 512
		// samples. arraycopy throws if size exceeds aData's length.
		data = new short[size];
		System.arraycopy(aData, 0, this.data, 0, size);
		m_lTimestamp = aTimestamp;
		m_bIsSilence = false;
		// Sample frames start with duration 0 until setDuration is called.
		m_lDuration = 0;
	}

	@Override
	public void setCreator(IMediaBufferCreator creator)
	{
		mCreator = creator;
	}

	@Override
	public void releaseBuffer()
	{
		if (mCreator != null) mCreator.onMediaBufferReleased(this);
	}

	@Override
	public short[] getData()
	{
		return data;
	}

	@Override
	public int getAvailable()
	{
		return (data != null) ? (data.length - offset) : 0;
	}

	@Override
	public int getSize()
	{
		return (data != null) ? data.length : 0;
	}

	@Override
	public long getTimestamp()
	{
		return m_lTimestamp;
	}

	@Override
	public long setTimestamp(long timestamp)
	{
		m_lTimestamp = timestamp;
		return m_lTimestamp;
	}

	@Override
	public int getOffset()
	{
		return offset;
	}

	@Override
	public long getDuration()
	{
		return m_lDuration;
	}

	@Override
	public void setDuration(long durationMs)
	{
		m_lDuration = durationMs;
	}

	@Override
	public int getFlags()
	{
		return mFlags;
	}
	
	public boolean isSilence()
	{
		return m_bIsSilence;
	}
}
