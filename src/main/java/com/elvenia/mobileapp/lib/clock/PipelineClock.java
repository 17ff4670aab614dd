/*
 * Provides one shared pausable clock, in nanoseconds of SystemClock.elapsedRealtimeNanos, that
 * counts only time spent in RUNNING. play opens a running segment at internalBaseTime, pause adds
 * that segment to runningTimeBeforePause, and stop zeroes everything. Every method locks the
 * instance.
 */
package com.elvenia.mobileapp.lib.clock;

import android.os.SystemClock;

public class PipelineClock implements IClock{

	private static final String LOG_TAG = PipelineClock.class.getSimpleName();
	
	private static final boolean DEBUG = true;
	
	private STATE state;
	private static PipelineClock pipelineClock;
	private long baseTime;
	private long runningTimeBeforePause;
	private long internalBaseTime;
	
	private PipelineClock() {
		stop();
	}
	
	public static synchronized IClock getClockInstance(){
		if(pipelineClock == null){
			pipelineClock = new PipelineClock();
		}
		return pipelineClock;
	}
	
	@Override
	public synchronized void play() {
		if(state == STATE.STOPPED){
			// Only a start from STOPPED sets baseTime; resuming from PAUSED just opens a new
			// segment.
			baseTime = SystemClock.elapsedRealtimeNanos();
			internalBaseTime = baseTime;
		}else if(state == STATE.PAUSED){
			internalBaseTime = SystemClock.elapsedRealtimeNanos();
		}
		state = STATE.RUNNING;
	}

	@Override
	public synchronized void pause() {
		if (state != STATE.RUNNING)
			return;
		state = STATE.PAUSED;
		long currentTime = SystemClock.elapsedRealtimeNanos();
		runningTimeBeforePause += currentTime-internalBaseTime;
	}

	@Override
	public synchronized void stop() {
		state = STATE.STOPPED;
		baseTime = 0;
		runningTimeBeforePause = 0;
		internalBaseTime = 0;
	}

	@Override
	public synchronized STATE getState() {
		return state;
	}

	@Override
	public synchronized long getRunningTime() {
		return getTime()-getBaseTime();
	}

	@Override
	public synchronized long getBaseTime() {
		return baseTime;
	}
	
	@Override
	public synchronized long getTime() {
		long actualTime = 0;
		// Example: play at 100, pause at 150, play at 200 and read at 230 give 50 + 100 + 30 =
		// 180, and getRunningTime gives 80.
		actualTime += runningTimeBeforePause + baseTime;
		if (state == STATE.RUNNING)
			actualTime += SystemClock.elapsedRealtimeNanos() - internalBaseTime;
		return actualTime;
	}
	
}
