/*
 * Audio side of a renderer: it sets the PCM format and a time offset, then enqueues frames for
 * playback.
 */
package com.elvenia.mobileapp.lib.renderer;

import com.elvenia.mobileapp.lib.data.AudioFrame;

public interface IAudioRenderer
{
	public void setParamAudioFormat(int sampleRateInHz, int channelConfig,
			int audioFormat);

	public void setConfigAudioOffset(long timeInNanoSec);

	public boolean enqueueAudioBuffer(AudioFrame buffer);

}
