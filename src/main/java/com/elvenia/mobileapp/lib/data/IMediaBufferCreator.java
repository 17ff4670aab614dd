/*
 * Callback that each buffer's releaseBuffer calls, passing the buffer itself to the object
 * registered with setCreator.
 */
package com.elvenia.mobileapp.lib.data;

public interface IMediaBufferCreator
{
	public void onMediaBufferReleased(IMediaBuffer buffer);
}
