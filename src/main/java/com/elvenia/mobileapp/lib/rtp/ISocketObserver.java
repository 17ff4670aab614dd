/*
 * Socket callbacks reporting connection state per local port, and errors; RTCP implements it.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface ISocketObserver {
	void onStreamStateUpdated(int socketPort, boolean connected);
	void onError();
}
