/*
 * Wraps a byte array with a start offset, timestamp, duration and flags. The array is kept by
 * reference, not copied, and the offset never changes after construction. The one-argument
 * constructor sets the offset, timestamp, duration and flags to 0.
 */
package com.elvenia.mobileapp.lib.data;

public class MediaBuffer implements IMediaBuffer
{
	private byte[] mBuffer = null;
	private int mOffset;
	private long mTimestamp;
	private long mDuration;
	private int mFlags;
	private IMediaBufferCreator mCreator;
	
	public MediaBuffer(byte[] mediaData, int offset, long timestamp, long duration, int flags)
	{
		mBuffer = mediaData;
		mOffset = offset;
		mTimestamp = timestamp;
		mDuration = duration;
		mFlags = flags;
	}
	
	public MediaBuffer(byte[] mediaData)
	{
		this(mediaData, 0, 0, 0, 0);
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
	public Object getData()
	{
		return mBuffer;
	}

	@Override
	public int getAvailable()
	{
		// Bytes from offset to the end of the array: with a length of 4096 and an offset of 100,
		// this returns 3996. A null array causes a NullPointerException here and in getSize.
		return (mBuffer.length - mOffset);
	}
	
	@Override
	public int getSize()
	{
		return mBuffer.length;
	}

	@Override
	public long getTimestamp()
	{
		return mTimestamp;
	}

	@Override
	public long setTimestamp(long timestamp)
	{
		mTimestamp = timestamp;
		return mTimestamp;
	}

	@Override
	public int getOffset()
	{
		return mOffset;
	}

	@Override
	public long getDuration()
	{
		return mDuration;
	}

	@Override
	public void setDuration(long duration)
	{
		mDuration = duration;
	}

	@Override
	public int getFlags()
	{
		return mFlags;
	}
}
