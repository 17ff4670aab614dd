/*
 * Declares the contract for a codec stage: it is configured from a MediaFormat, takes media
 * buffers, is started and stopped, and can be chained to a target stage.
 */
package com.elvenia.mobileapp.lib.codec;

import android.media.MediaFormat;

import com.elvenia.mobileapp.lib.data.IMediaBuffer;

public interface ICodecThread 
{
	abstract public boolean configure(MediaFormat mediaFormat);

	@Deprecated
	abstract public void bufferReady();

	abstract public boolean enqueueMediaBuffer(IMediaBuffer buffer);

	abstract public MediaFormat getOutputFormat();

	abstract public void start();
	
	abstract public void stop();
	
	abstract public void chainCodec(ICodecThread targetThread);

	abstract public boolean setState(int state);
}
