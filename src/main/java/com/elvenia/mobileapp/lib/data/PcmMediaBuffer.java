/*
 * Holds an array of 16-bit PCM samples that a consumer drains in chunks through read, which
 * advances an internal offset. aquireBuffer takes ownership of the array by clearing the field.
 * After that, read, getAvailable and getSize throw, and getData returns null. releaseBuffer only
 * notifies the creator and does not clear the array. Flags stay 0, and the timestamp and duration
 * are set only through setters.
 */
package com.elvenia.mobileapp.lib.data;

public class PcmMediaBuffer implements IMediaBuffer
{
	private long timestamp;
	
	private short[] buffer = null;
	private int offset;
	long m_lDuration;

	private int mFlags;
	private IMediaBufferCreator mCreator;
	
	public PcmMediaBuffer(short[] mediaData)
	{
		buffer = mediaData;
		offset = 0;
	}
	
	public int read(short[] dst, int dstOffset, int size)
	{
		if (buffer == null) throw new RuntimeException("This buffer was released previously.");

		// Takes the smaller of the request and the remaining samples. With 1000 left, a request
		// for 256 returns 256. With 100 left, it returns 100. Once the array is drained, it
		// returns 0.
		int readSize = (getAvailable() > size) ? size : getAvailable();
		
		// dst must have room for readSize elements from dstOffset, or arraycopy throws.
		System.arraycopy(buffer, offset, dst, dstOffset, readSize);
		offset += readSize;
		return readSize;
	}
	
	public short[] aquireBuffer()
	{
		if (buffer == null) throw new RuntimeException("This buffer was released previously.");
		
		short[] retBuffer = buffer;
		// Clearing the field means a second aquireBuffer call throws instead of handing out the
		// same array twice.
		buffer = null;

		return retBuffer;
	}
	
	@Override
	public int getAvailable()
	{
		if (buffer == null) throw new RuntimeException("This buffer was released previously.");
		return (buffer.length - offset);
	}
	
	@Override
	public void releaseBuffer()
	{
		if(mCreator != null) mCreator.onMediaBufferReleased(this);
	}

	@Override
	public void setCreator(IMediaBufferCreator creator)
	{
		mCreator = creator;
	}

	@Override
	public Object getData()
	{
		return buffer;
	}

	@Override
	public int getSize()
	{
		if (buffer == null) throw new RuntimeException("Invalid buffer.");
		return buffer.length;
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
}
