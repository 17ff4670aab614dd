/*
 * Pairs an Android Bitmap with a timestamp and duration under the IMediaBuffer contract. The
 * bitmap is held by reference, not copied, so resetData recycles the caller's bitmap as well.
 * getSize reports bytes as row stride times height, and getOffset is always 0. getAvailable throws
 * because a bitmap has no element cursor.
 */
package com.elvenia.mobileapp.lib.data;

import android.graphics.Bitmap;

/**Holds the Multimedia frame information
 * 
 *
 */
public class BitmapFrame implements IMediaBuffer
{
	long timestamp;
	long m_lDuration;
	Bitmap data;
	private int mFlags;

	private IMediaBufferCreator mCreator;
	
	public BitmapFrame(Bitmap bitmap, long aTimestamp)
	{
		this.data = bitmap;
		this.timestamp = aTimestamp;
	}
	
	@Override
	public Bitmap getData()
	{
		return data;
	}

	@Override
	public void setCreator(IMediaBufferCreator creator)
	{
		mCreator = creator;
	}

	@Override
	public void releaseBuffer()
	{
		if(mCreator!= null) mCreator.onMediaBufferReleased(this);
	}

	@Override
	public int getAvailable()
	{
		throw new RuntimeException("getAvailable not valid use for BitmapFrame.");
	}

	@Override
	public int getSize()
	{
		// Example: a 640-pixel-wide ARGB_8888 bitmap has 2560 row bytes, and with a height of 480
		// that gives 1,228,800. Row bytes can include padding beyond width times pixel size.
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
	
	public void resetData()
	{
		// After recycle, the Bitmap returned by getData can no longer be drawn.
		data.recycle();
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
