/*
 * Runs as a filter thread that takes queued media buffers one at a time. It passes each buffer's
 * byte array to Utils.NV12toNV21 and then hands the same buffer to the registered FrameListener.
 * The queue is read under this object's lock, while the conversion and the listener call run
 * outside it.
 */
package com.elvenia.mobileapp.lib.colorspaceconverter;

import android.media.MediaFormat;

import com.elvenia.mobileapp.lib.Utils;
import com.elvenia.mobileapp.lib.codec.AbstractFilter;
import com.elvenia.mobileapp.lib.data.IMediaBuffer;
import com.elvenia.mobileapp.lib.data.MediaBuffer;

public class NV12toNV21 extends AbstractFilter {
	private static final String LOG_TAG = NV12toNV21.class.getSimpleName();
	private FrameListener frameListener;
	
	private synchronized boolean canProcessData() {
		return mMediaBufferQueue.size() > 0;
	}
	
	@Override
	protected String getLogTag() {
		return LOG_TAG;
	}

	@Override
	protected boolean onThreadStateActivate() {
		return false;
	}

	@Override
	protected boolean onThreadStateInactive() {
		return false;
	}
	
	@Override
	public boolean configure(MediaFormat format) {
		return false;
	}

	@Override
	public MediaFormat getOutputFormat() {
		return null;
	}
	

	public void SetFrameListener(FrameListener frameListener)
	{
		this.frameListener = frameListener;
	}

	
	@Override
	public void run() {
		while(true){
			MediaBuffer displayFrame = null;
			synchronized (this) {
				// 1 is the running state
				if (getFilterState() != 1)
				{
					break;
				}
				
				displayFrame = (MediaBuffer)this.dequeueMediaBuffer();
				// With nothing queued, the thread waits on this object and then loops back to
				// recheck the state; an interrupt ends the thread.
				if (displayFrame == null) {
					try {
						wait();
					} catch (InterruptedException e) {
						e.printStackTrace();
						break;
					}
				}
			
			}
			if (displayFrame != null) {
				byte[] raw = (byte[])displayFrame.getData();
				Utils.NV12toNV21(raw);

				// Frames are still dequeued and converted when no listener is set.
				if (frameListener != null) {
					this.frameListener.onFrame(displayFrame);
				}
			}
			

		}
		
	}

	
	public interface FrameListener{
		public void onFrame(IMediaBuffer displayFrame);
	}


}
