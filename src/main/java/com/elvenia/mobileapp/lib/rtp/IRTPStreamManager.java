package com.elvenia.mobileapp.lib.rtp;

/**
 * Controls playback for the registered stream receivers. pause toggles between the two states,
 * while resume only leaves the paused state.
 */
public interface IRTPStreamManager {

	void registerRtpStreamReceiver(IRTPStreamReceiver streamobserver);
	
	
	void unRegisterRtpStreamReceiver(IRTPStreamReceiver streamobserver);
	
	/**
	 * start view stream
	 */
	public  void play();

	/**
	 * stop view stream
	 */
	public  void stop();

	/**
	 * 
	 * If is in the pause state, state playing will be resumed, if in the playingstate, it would be pause the current state.
	 */
	void  pause();  	
	
	/**
	 * If is in the pause state, state playing will be resumed, if in the playingstate, nothing will happen.
	 */
	void resume();
	
	void initialize();

}
