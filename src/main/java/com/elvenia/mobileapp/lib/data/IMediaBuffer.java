package com.elvenia.mobileapp.lib.data;

/**
 * Common handle for media data. releaseBuffer passes the buffer back to whichever creator was set
 * on it.
 */
public interface IMediaBuffer
{
	public void setCreator(IMediaBufferCreator creator);

	public void releaseBuffer();
	
	public Object getData();
	
	/**
	 * Use for byte[]/short[] data
	 * @return number of elements left after the current offset
	 */
	public int getAvailable();
	
	public int getSize();

	public long getTimestamp();

	public long setTimestamp(long timestamp);

	public int getOffset();

	public void setDuration(long duration);
	
	public long getDuration();

	public int getFlags();
}
