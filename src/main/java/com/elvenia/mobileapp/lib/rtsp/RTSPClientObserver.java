/*
 * Callbacks for RTSP client events: state changes, connection status, finished or timed-out
 * requests, viewer arrival and departure, and InboundRequest, which returns the reply.
 */
package com.elvenia.mobileapp.lib.rtsp;

public interface RTSPClientObserver
{
	void StateChanged( StdRTSPClient aClient );
	void StateChanged( RTSPClient aClient );
	void ConnectionComplete( int aStatus );
	void RequestComplete( RTSPRequest aRequest, RTSPResponse aResponse );
	RTSPResponse InboundRequest(RTSPRequest aRequest); 
	void requestTimeOut( RTSPRequest aRequest );
	void viewerArrived();
	void viewerDeparted();
}
