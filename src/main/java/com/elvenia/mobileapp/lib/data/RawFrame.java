/*
 * Holds an Android Bitmap by reference with a timestamp and duration. getSize counts bytes as row
 * stride times height, and getOffset is always 0. getAvailable throws because a bitmap has no
 * element cursor. Flags are never set, so they stay 0.
 */
package com.elvenia.mobileapp.lib.data;

import android.graphics.Bitmap;

public class RawFrame implements IMediaBuffer
{
	long timestamp;
	long m_lDuration;
	Bitmap data;
	private IMediaBufferCreator mCreator;
	private int mFlags;
	
	@Override
	public void setCreator(IMediaBufferCreator creator)
	{
		mCreator = creator;
	}

	@Override
	public void releaseBuffer()
	{
		if(mCreator != null) mCreator.onMediaBufferReleased(this);
	}
	
	public RawFrame(Bitmap aData, long aTimestamp)
	{
		this.data = aData;
		this.timestamp = aTimestamp;
	}
	
	public void resetData()
	{
		// Recycles the shared bitmap itself, so any other holder of that Bitmap loses it too.
		data.recycle();
	}

	@Override
	public Bitmap getData()
	{
		return data;
	}

	@Override
	public int getAvailable()
	{
		throw new RuntimeException("getAvailable not valid for RawFrame.");
	}

	@Override
	public int getSize()
	{
		// Row bytes times height: a 100-pixel-wide ARGB_8888 bitmap has 400 row bytes, and with 50
		// rows that gives 20,000.
		return data.getRowBytes() * data.getHeight();
	}

	@Override
	public long getTimestamp()
	{
		return timestamp;
	}

	@Override
	public long setTimestamp(long timestamp)
	{
		this.timestamp = timestamp;
		return this.timestamp;
	}

	@Override
	public int getOffset()
	{
		return 0;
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
}
