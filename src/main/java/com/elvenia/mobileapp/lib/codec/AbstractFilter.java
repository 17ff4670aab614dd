package com.elvenia.mobileapp.lib.codec;

import android.media.MediaFormat;
import android.util.Log;

import com.elvenia.mobileapp.lib.data.IMediaBuffer;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Implementation of an interface used for passing media buffers between multiple AbstractFilter instances.
 * 
 * When chained together, and initialized in the correct order, a sequence of media filters can be used
 * to transform, consume, or produce media buffers passed to it by other AbstractFilters.
 */
public abstract class AbstractFilter extends Thread implements ICodecThread {
	private static final String LOG_TAG = AbstractFilter.class.getSimpleName();	
	private static final boolean VERBOSE = false;
	
	// default number of media buffers queued up per filter
	private static final int DEFAULT_MEDIA_BUFFER_QUEUE_SIZE = 10;
	
	// next codec in the chain of filters
	protected ICodecThread mChainedCodec = null;
	
	// list of input buffers to be processed
	protected ConcurrentLinkedQueue<IMediaBuffer> mMediaBufferQueue = new ConcurrentLinkedQueue<IMediaBuffer>();
	
	protected MediaFormat mInputFormat;
	protected MediaFormat mOutputFormat;
	
	private int state;

	/**
	 * Enqueues the specified media buffer, notifies a waiting thread and then returns immediately.
	 * @see com.elvenia.mobileapp.lib.codec.ICodecThread#enqueueMediaBuffer(com.elvenia.mobileapp.lib.data.IMediaBuffer)
	 */
	@Override
	public synchronized boolean enqueueMediaBuffer(IMediaBuffer mediaBuffer) {
		
		if (VERBOSE) {
			Log.d(getLogTag(), "added media buffer for processing");			
		}
		mMediaBufferQueue.add(mediaBuffer);
		notify();
		return true;
	}// end method enqueueMediaBuffer
	
	/**
	 * Notifies a waiting thread and returns.
	 * @see com.elvenia.mobileapp.lib.codec.ICodecThread#bufferReady()
	 * 
	 * Can be used for signaling data for the next media buffer in the queue has been updated since the last call to a getter (non-mutator) method.
	 */
	@Override
	public synchronized void bufferReady() {
		notify();
	}// end method bufferReady
	
	@Override
	public synchronized boolean setState(int state) {
		boolean rv = false;
		
		this.state = state;
		switch(state) {
			case 1:
				start();
				rv = onThreadStateActivate();
				break;
			case 0:
				mMediaBufferQueue.clear();
				onThreadStateInactive();
				rv = true;
				break;
		}
		
		return rv;
	}
	
	protected synchronized int getFilterState() {
		return state;
	}
	
	/**
	 * Removes and returns the next input media buffer from the input queue.
	 *  
	 * @return the next media buffer, or null if the queue is empty
	 */
	protected synchronized IMediaBuffer dequeueMediaBuffer() {
		if (mMediaBufferQueue.size() > 0) {
			return mMediaBufferQueue.remove();
		} else {
			return null;
		}
	}// end method dequeueMediaBuffer
	
	/**
	 * Called when the thread state is being transitioned to active.
	 * @return true if successfully activated; false otherwise
	 */
	protected abstract boolean onThreadStateActivate();
	
	/**
	 * Called when the thread state is being transitioned to inactive.
	 * @return true if successfully inactivated; false otherwise
	 */
	protected abstract boolean onThreadStateInactive();
	
	protected abstract String getLogTag();
	
	/**
	 * Chains a specified media codec to the current codec in the chain of
	 * filters.
	 */
	@Override
	public void chainCodec(ICodecThread codec) {
		this.mChainedCodec = codec;
	}// end function

}// end class
