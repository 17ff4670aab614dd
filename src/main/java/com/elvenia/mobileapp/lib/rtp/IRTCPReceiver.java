/*
 * Observer registry for sender reports: RTCP's implementation pushes its latest parsed report to
 * each registered observer.
 */
package com.elvenia.mobileapp.lib.rtp;

public interface IRTCPReceiver {
	void notifyObservers();
	void registerRtcpReceiverObserver(IRTCPReceiverObserver streamObserver);
	void unRegisterRtcpReceiverObserver(IRTCPReceiverObserver streamObserver);
}
