package com.elvenia.mobileapp.lib.clock;

/**
 * Playback clock contract; every time value is in nanoseconds, and stop returns the clock to zero.
 */
public interface IClock {
	
	public enum STATE { RUNNING, PAUSED, STOPPED };
	
	//play: start playing
	public void play();
	
	//pause: pause on the current position
	public void pause();

	//stop: stop playing and reset time to 0
	public void stop();

	//getState
	public STATE getState();

	//getRunningTime: on playing or pause in nanoseconds
	public long getRunningTime();
	
	//getBaseTime: basetime in nanoseconds
	public long getBaseTime();
	
	//getTime: get actual time in nanosecond
	public long getTime();
}
