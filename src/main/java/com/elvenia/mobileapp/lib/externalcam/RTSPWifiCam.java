/*
 * Drives one RTSP session with a camera through StdRTSPClient, whose callbacks
 * (ConnectionComplete, RequestComplete, requestTimeOut, StateChanged) advance a numeric state held
 * in m_Status. After connect, the chain sends DESCRIBE, then SETUP for the SDP's video stream,
 * then SETUP for audio when enabled. The caller sends PLAY through sendPlayVideo or sendPlayAudio
 * once the matching state is reached. Each step reports to the caller's Handler, with messages
 * carrying the negotiated ports and host, and the first handled PLAY reply starts a Timer that
 * sends GET_PARAMETER every 30 seconds. close stops the timer and sends TEARDOWN; the successful
 * reply, or a timeout, in state 14 disconnects and drops the client.
 */
package com.elvenia.mobileapp.lib.externalcam;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvenia.mobileapp.lib.rtp.IRTPInfoProvider;
import com.elvenia.mobileapp.lib.rtsp.RTPInfo;
import com.elvenia.mobileapp.lib.rtsp.RTSPClient;
import com.elvenia.mobileapp.lib.rtsp.RTSPClientObserver;
import com.elvenia.mobileapp.lib.rtsp.RTSPRequest;
import com.elvenia.mobileapp.lib.rtsp.RTSPResponse;
import com.elvenia.mobileapp.lib.rtsp.SessionDescription;
import com.elvenia.mobileapp.lib.rtsp.SessionStream;
import com.elvenia.mobileapp.lib.rtsp.StdRTSPClient;

import java.net.ServerSocket;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class RTSPWifiCam implements IRTPInfoProvider, RTSPClientObserver {

	private static final String TAG = "RTSPWifiCam";

	/**
	 * Port used by both constructors; 554 is the standard RTSP port. It is a mutable static, so
	 * changing it affects only clients created afterwards.
	 */
	public static int RTSP_PORT = 554;
	private StdRTSPClient m_StdRTSPClient = null;
	private Handler m_Handler = null;
	/**
	 * Session progress: 0 idle, 2 DESCRIBE sent, 3 video SETUP sent, 4 video set up, 5 audio SETUP
	 * sent, 6 audio set up, 13 playing, 14 tearing down. RequestComplete dispatches on this value,
	 * so each reply is interpreted by the state at the moment it arrives.
	 */
	private int m_Status = 0;
	private String m_sURI = null;
	private boolean m_bEnableAudio = false;
	private SessionDescription m_Sdp = null;
	/**
	 * Session id from the video SETUP reply; it is also sent with PLAY, PAUSE, GET_PARAMETER, the
	 * aggregate audio SETUP and the aggregate TEARDOWN.
	 */
	String m_VidSessionId = "";
	String m_AudSessionId = "";
	private Timer m_KeepAliveTimer = null;
	/**
	 * Slot 0 holds video RTP-Info and slot 1 audio, filled from PLAY replies and read through
	 * getRtpInfo.
	 */
	RTPInfo[] rtpInfos = new RTPInfo[2];
	private SharedPreferences preferences = null;
	private boolean isFile = false;
	/**
	 * Turned on only for file playback. The audio SETUP then joins the video session, and a single
	 * PLAY reply, handled in state 6, covers both streams.
	 */
	private boolean mAggregatePlayEnabled = false;
	int ObjId = 0;
	
	/**
	 * Scheduled once, after the first handled PLAY reply, to keep the video session alive with
	 * GET_PARAMETER.
	 */
	private class KeepAliveTask extends TimerTask {

		@Override
		public void run() {
			SendGetParameter();
		}
	};
	private KeepAliveTask m_KeepAliveTask;

	/**
	 * Uses a fixed path on the camera. The preferences object is not kept, ObjId stays 0 and
	 * aggregate mode stays off.
	 */
	public RTSPWifiCam(String ipaddress, SharedPreferences sharedPreferences) {
		m_StdRTSPClient  = new StdRTSPClient(this, ipaddress, RTSP_PORT);
		m_sURI      = "rtsp://" + ipaddress +"/xxx.mp4";
		m_KeepAliveTask = new KeepAliveTask();
		m_bEnableAudio = sharedPreferences.getBoolean("wificam_enable_audio_pref", false);
	}

	public RTSPWifiCam(String ipaddress, String path, SharedPreferences sharedPreferences, boolean is_file, boolean ignoreAudioPlaybackPreference) {
		m_StdRTSPClient  = new StdRTSPClient(this, ipaddress, RTSP_PORT);
		m_sURI      = "rtsp://" + ipaddress + path;
		m_KeepAliveTask = new KeepAliveTask();
		ObjId = hashCode();
		preferences = sharedPreferences;
		isFile = is_file;
		// When ignoreAudioPlaybackPreference is true, audio is on regardless of the stored
		// preference.
		m_bEnableAudio = ignoreAudioPlaybackPreference ? true : preferences.getBoolean("wificam_enable_audio_pref", false);
		// File playback uses aggregate control, and its PLAY and TEARDOWN URIs get a trailing
		// slash.
		if( isFile ) {
			mAggregatePlayEnabled = true;
		}
		
		String alert = "Aggregate mode : "+Boolean.toString(mAggregatePlayEnabled) +
				" Audio enabled : "+Boolean.toString( m_bEnableAudio );
	}

	@Override
	public RTPInfo getRtpInfo(int streamIndex) {
		// Indices above 1 give null, as does a slot no PLAY reply has filled yet.
		return streamIndex > 1 ? null : rtpInfos[streamIndex];
	}

	/**
	 * Binding port 0 lets the OS pick a free port, which is released again before its number is
	 * returned, or -1 on failure. Callers offer this port and the next one as the client port
	 * pair.
	 */
	public static int findFreePort() {
		int port = -1;
		try {
		        ServerSocket sock = new ServerSocket(0);            
		        port = sock.getLocalPort();
		        sock.close();
		} catch (Exception e) {
			port = -1;
		}
	    return port;
	}

	/**
	 * Parses a Transport parameter into its two ports, e.g. "client_port=5000-5001" gives idx 11,
	 * then "5000-5001", then {5000, 5001}. With no '=' after the first character, or no '-', both
	 * entries stay -1; a non-numeric part throws NumberFormatException.
	 */
	static int[] getPortFromSetup(String port) {
		int[] ret = new int[2];
		ret[0] = -1;
		ret[1] = -1;

		int idx = port.indexOf("=");
		if (idx > 0) {
			String alert = "getPortFromSetup " + port + " idx " + idx + " sub " + port.substring(idx + 1);
			String[] s_port = port.substring(idx + 1).split("-");
			if (s_port.length > 1) {
				alert = "getPortFromSetup " + s_port[0] + " + " + s_port[1]; 
				ret[0] = Integer.parseInt(s_port[0]);
				ret[1] = Integer.parseInt(s_port[1]);
			}
		}
		return ret;
	}

	public void connect(Handler handler) {

		// Every later status message goes to this handler; the DESCRIBE follows in
		// ConnectionComplete.
		m_Handler = handler;
	    String alert = "Start connecting ... " + m_sURI;
		m_StdRTSPClient.Connect();

	}

	public void disconnect() {
	    close();
	}

	public SessionDescription getSDP() {

		return m_Sdp;
	}

	@Override
	public RTSPResponse InboundRequest(RTSPRequest aRequest) {
		return null;
	}

	@Override
	public void ConnectionComplete( int aError ) {
	    // Only a clean connect from the idle state starts DESCRIBE; any error, or a completion in
	    // another state, posts the error message instead.
	    if ( aError == 0 && m_Status == 0) {
			m_Status = 2; // wait for response of SDP
			RTSPRequest describe_Req = new RTSPRequest("DESCRIBE", m_sURI);
			if( m_StdRTSPClient != null )
			{
				m_StdRTSPClient.SendRequest(describe_Req);
			}

	    } else {
			errorAlert( -3 );
	    }
	}

	private void sendTearDown(String uri, String sessionId) {
		RTSPRequest tdr = new RTSPRequest("TEARDOWN", uri);
		tdr.setHeader("Session", sessionId);
		if( m_StdRTSPClient != null )
		{
			m_StdRTSPClient.SendRequest(tdr);
		}
	}
	
	private void aggregateTearDown() {
		// Uses the video session id, which the aggregate audio SETUP also carried.
		sendTearDown(m_sURI + (isFile ? "/" : ""), m_VidSessionId);
	}
	
	private void tearDownVideo() {
		sendTearDown(m_sURI + (isFile ? "/" : ""), m_VidSessionId);
	}

	private void tearDownAudio() {
		sendTearDown(m_sURI + (isFile ? "/" : ""), m_AudSessionId);
	}

	/**
	 * Keep-alives stop first so no GET_PARAMETER follows the TEARDOWN. Setting state 14 makes the
	 * TEARDOWN reply or its timeout call finishTearDown.
	 */
	public void close() {
		if(m_KeepAliveTimer != null ) {
			String alert = "======== End KeepAliveTimer " + ObjId;
			m_KeepAliveTimer.cancel();
			m_KeepAliveTimer.purge();
			m_KeepAliveTimer = null;
		}

		if(m_KeepAliveTask != null) {
			String alert = "========= End KeepAliveTask " + ObjId;
			m_KeepAliveTask.cancel();
			m_KeepAliveTask = null;
		}

		if( m_StdRTSPClient != null ) {
			m_Status = 14;
			if( mAggregatePlayEnabled ) {
				aggregateTearDown();
			}
			else {
				tearDownVideo();
				// Outside aggregate mode, audio has its own session and needs its own TEARDOWN.
				if( m_bEnableAudio ) {
					tearDownAudio();
				}
			}
	    }
	}

	/**
	 * Posts a bare message 56 to the handler, if one is set.
	 */
	private void errorAlert( int error ) {
		if( m_Handler != null ) {
			Message msg = m_Handler.obtainMessage( 56 );
			m_Handler.sendMessage( msg );
		}
	}

	/**
	 * Drops the client, so the send helpers, which check it for null, send nothing afterwards.
	 */
	private void finishTearDown() {
		m_Status = 0;
	    m_StdRTSPClient.Disconnect();
	    m_StdRTSPClient = null;    
	}

	@Override
	public void requestTimeOut(RTSPRequest aReqest) {
		// Only a timeout during teardown is acted on; any other timeout leaves the state
		// unchanged.
		switch( m_Status ) {
		case 14:
			finishTearDown();
			break;
		}
	}

	@Override
	public void RequestComplete(RTSPRequest aRequest, RTSPResponse aResponse) {

	    // Non-200 replies stop here. CheckResponse has already notified the handler for failed
	    // DESCRIBE, SETUP and PLAY.
	    if( CheckResponse(aRequest, aResponse) ) {
			String alert = "RequestComplete... for " + aRequest.Method();
			switch( m_Status ) {
			case 2: // handle SDP
				OnDescribeComplete(aRequest, aResponse);
				break;
			case 3: // get SETUP video response
				
				if( aRequest.Method().compareTo("SETUP") == 0 ) {
					m_VidSessionId = aResponse.GetHeaderValue("Session").firstElement();
					if( m_VidSessionId.length() != 0 )  {
					    // The reply must give client port, server port and destination. Otherwise
					    // nothing is posted and the state stays 3.
					    StreamConnectionDetails connDetails = getConnectionDetails(aResponse.GetHeaderValue("Transport"));
						if( connDetails != null ) {
							Message msg = m_Handler.obtainMessage( 150 );
							Bundle bundle = new Bundle();
							bundle.putInt("server_port", connDetails.server_port[0]);
							bundle.putInt("client_port", connDetails.client_port[0]);
						    bundle.putString("local_host", connDetails.hostIP);
						    msg.setData(bundle);
							m_Handler.sendMessage( msg );
							// In aggregate mode audio is set up at once on the same session, so
							// the PLAY reply later arrives in state 6. Otherwise the caller sends
							// the video PLAY from state 4.
							if( mAggregatePlayEnabled && m_bEnableAudio ) {
								setupAudio();
								m_Status = 5;
							}
							else {
								m_Status = 4;
							}
						}
					}
				}
				break;
			case 4: // get Play video response
				{
					if( aResponse.getHeader( "RTP-Info" ) != null ) {
						alert = "RTP-Info = " + aResponse.getHeader( "RTP-Info" ).toString();
						// Only the first comma-separated entry, the video one, is kept.
						rtpInfos[0] = new RTPInfo( aResponse.getHeader( "RTP-Info" ).get(0).split(",")[0] );
					}

					// Here audio is set up after video plays. setupAudio returns true without
					// sending when the SDP has no audio stream, and the state then is still 4, so
					// audio is switched off.
					if( m_bEnableAudio ) {
						if( !setupAudio() || m_Status != 5 ) {
							m_bEnableAudio = false;
						}
					}

					if( !m_bEnableAudio ) {
						// With audio pending the state stays 5 until its SETUP reply arrives.
						m_Status = 13;
					}

				    Message msg = m_Handler.obtainMessage( 152 );
					m_Handler.sendMessage( msg );

					// Created only on the first handled PLAY reply; it first fires after 30
					// seconds, then every 30 seconds.
					if( m_KeepAliveTimer == null ) {
						m_KeepAliveTimer = new Timer();
						m_KeepAliveTimer.schedule(m_KeepAliveTask, 30000, 30000);
					}

				}
				break;
				
			case 5: // get SETUP audio response
				if( aRequest.Method().compareTo("SETUP") == 0 ) {
					m_AudSessionId = aResponse.GetHeaderValue("Session").firstElement();
					if( m_AudSessionId.length() != 0 )  {
					    StreamConnectionDetails connDetails = getConnectionDetails(aResponse.GetHeaderValue("Transport"));
						if( connDetails != null ) {
							Message msg = m_Handler.obtainMessage( 154 );
							Bundle bundle = new Bundle();
							bundle.putInt("server_port", connDetails.server_port[0]);
							bundle.putInt("client_port", connDetails.client_port[0]);
						    bundle.putString("local_host", connDetails.hostIP);
						    msg.setData(bundle);
							m_Handler.sendMessage( msg );
							// State 6 lets sendPlayAudio send the PLAY.
							m_Status = 6;
						}
					}
				}
				break;
				
			case 6: // get Play audio response
				// In aggregate mode this PLAY reply also covers video, so video RTP-Info, message
				// 152 and the keep-alive timer are handled here, as case 4 does for separate
				// sessions.
				if( mAggregatePlayEnabled ) {
					if( aResponse.getHeader( "RTP-Info" ) != null ) {
						alert = "RTP-Info = " + aResponse.getHeader( "RTP-Info" ).toString();
						rtpInfos[0] = new RTPInfo( aResponse.getHeader( "RTP-Info" ).get(0).split(",")[0] );
					}
					Message vmsg = m_Handler.obtainMessage( 152 );
					m_Handler.sendMessage( vmsg );

					if( m_KeepAliveTimer == null ) {
						m_KeepAliveTimer = new Timer();
						m_KeepAliveTimer.schedule(m_KeepAliveTask, 30000, 30000);
					}
				}

				if( aResponse.getHeader( "RTP-Info" ) != null ) {
					alert = "RTP-Info = " + aResponse.getHeader( "RTP-Info" ).toString();
					// In aggregate mode the second RTP-Info entry belongs to audio and must be
					// present, or the index throws; otherwise audio is the last entry, and the
					// only one when the reply lists the audio session alone.
					String[] infos = aResponse.getHeader( "RTP-Info" ).get(0).split(",");
					rtpInfos[1] = new RTPInfo( infos[mAggregatePlayEnabled ? 1 : infos.length - 1] );
				}

				alert = "RTP-Info = " + aResponse.getHeader( "RTP-Info" );
				// Both streams are playing. Later replies, such as those to GET_PARAMETER, match
				// no case and are ignored.
				m_Status = 13;
				Message amsg = m_Handler.obtainMessage( 156 );
				m_Handler.sendMessage( amsg );
				
				break;
			
			case 14:
				finishTearDown();
				break;
			}
	    }
	}

	/**
	 * Only status 200 passes. Failed replies to other methods, such as TEARDOWN or GET_PARAMETER,
	 * are dropped without a message, and a failed TEARDOWN does not call finishTearDown.
	 */
	private boolean CheckResponse(RTSPRequest aRequest, RTSPResponse aResponse) {

		boolean result = false;

		if( aResponse.statusCode() == 200 ) {
			result = true;
		}
		else if(aRequest.Method().contains("DESCRIBE") ||
				aRequest.Method().contains("SETUP") ||
				aRequest.Method().contains("PLAY"))
		{
			Message message = m_Handler.obtainMessage(-2);
			m_Handler.sendMessage(message);
		}

		return result;
	}

	/**
	 * Parses the SDP body, picks the video stream and sends SETUP to its control URL under m_sURI.
	 * For example, free port 50000 gives client_port=50000-50001. If there is no video stream or
	 * no free port, the state stays 2 and nothing is reported.
	 */
	private void OnDescribeComplete(RTSPRequest aRequest, RTSPResponse aResponse) {

	    if( aResponse.statusCode() == 200 ) {

			String response = new String (aResponse.body());
			m_Sdp = new SessionDescription(response);
			SessionStream stream = m_Sdp.FindStreamByType( SessionStream.STREAM_MEDIA_TYPE_VIDEO );
			if( stream != null ) {
				int port = findFreePort();
				if( port != -1 ) {
					m_Status = 3;
					String URI = m_sURI + "/" + stream.ControlUrl();
					RTSPRequest Setup = new RTSPRequest( "SETUP", URI );
					Setup.setHeader( "Transport", "RTP/AVP;unicast;client_port=" + 
										port + "-" + ( port + 1 ) );
					if( m_StdRTSPClient != null )
					{
						m_StdRTSPClient.SendRequest( Setup );
					}
				}
			}
	    }
	}
	
	/**
	 * Returns false only when no free port is found. A missing audio stream returns true without
	 * sending, and callers detect it by the state not becoming 5.
	 */
	private boolean setupAudio() {
	    SessionStream stream = m_Sdp.FindStreamByType( SessionStream.STREAM_MEDIA_TYPE_AUDIO );
	    if( stream != null ) {
			int port = findFreePort();
			if( port != -1 ) {
				m_Status = 5;
				String URI = m_sURI + "/" + stream.ControlUrl();
				RTSPRequest Setup = new RTSPRequest( "SETUP", URI );
				// The aggregate SETUP joins the existing video session instead of opening a new
				// one.
				if( mAggregatePlayEnabled ) {
					Setup.setHeader( "Session", m_VidSessionId );
				}
				Setup.setHeader( "Transport", "RTP/AVP;unicast;client_port=" + port + "-" + ( port + 1 ) );
				if( m_StdRTSPClient != null) {
					m_StdRTSPClient.SendRequest( Setup );
				}
			} else {
				return false;
			}
	    }
	    return true;
	}

	/**
	 * PLAY targets the base URI rather than a stream's control URL, starting at npt 0. File
	 * playback adds the same trailing slash as TEARDOWN.
	 */
	private void SendPlayRequest( String sessionId ) {

		RTSPRequest playRequest = new RTSPRequest( "PLAY", m_sURI + (isFile ? "/" : ""));
		playRequest.setHeader( "Session", sessionId );
		playRequest.setHeader( "Range", "npt=0.000-");
		if( m_StdRTSPClient != null) {
			m_StdRTSPClient.SendRequest( playRequest );
		}

	}

	private void SendPauseRequest( String sessionId ) {

		RTSPRequest pauseRequest = new RTSPRequest( "PAUSE", m_sURI );
		pauseRequest.setHeader( "Session", sessionId );
		if( m_StdRTSPClient != null) {
			m_StdRTSPClient.SendRequest( pauseRequest );
		}
	}

	/**
	 * Ignored unless the video SETUP reply has been handled (state 4).
	 */
	public void sendPlayVideo() {
		if( m_Status == 4 )
		{
			SendPlayRequest( m_VidSessionId );
		}
	}

	public void sendPlayAudio() {
		if( m_Status == 6 )
		{
			SendPlayRequest( m_AudSessionId );
		}
	}

	/**
	 * Works only while playing. It pauses, blocks the calling thread for 100 ms, then sends PLAY
	 * with the range starting at npt 0 again. The state stays 13, so neither reply is acted on.
	 */
	public void sendPausePlay() {
		if( m_Status == 13 )
		{
			SendPauseRequest( m_VidSessionId );
			try
			{
				Thread.sleep( 100L );
			}
			catch (Exception e) {}
			SendPlayRequest( m_VidSessionId );
		}
	}

	@Override
	public void viewerArrived() {

	}

	@Override
	public void viewerDeparted() {

	}

	@Override
	public void StateChanged(StdRTSPClient aClient) {
		
		String alert = "StateChanged " + aClient.State();
		// Client state 500 is forwarded to the handler as message 500.
		if( aClient.State() == 500 ) {
			if( m_Handler != null ) {
				Message amsg = m_Handler.obtainMessage( 500 );
				m_Handler.sendMessage(amsg);
			}
		}
	}

	/**
	 * Runs on the Timer thread, not the handler's thread.
	 */
	private void SendGetParameter() {

		String alert = "SendGetParameter "
				+ ObjId;
		RTSPRequest getParameterRequest = new RTSPRequest( "GET_PARAMETER", m_sURI );
		getParameterRequest.setHeader( "Session", m_VidSessionId );
		if( m_StdRTSPClient != null ) {
			m_StdRTSPClient.SendRequest( getParameterRequest );
		}

	}

	private class StreamConnectionDetails {
		int[] client_port;
		int[] server_port;
	    String hostIP;
	}
	
	/**
	 * Splits each Transport value on ';' and picks out client_port, server_port and destination,
	 * e.g. "RTP/AVP;unicast;destination=H;client_port=5000-5001;server_port=6000-6001" gives
	 * {5000,5001}, {6000,6001} and H. Matching is by substring, so a later value overwrites an
	 * earlier one. Returns null for a null header, or when any of the three is missing or the host
	 * is empty.
	 */
	private StreamConnectionDetails getConnectionDetails(
			Vector<String> cDetails) {

		StreamConnectionDetails conDetails = null;
		if (cDetails != null) {
			conDetails = new StreamConnectionDetails();
			for (int i = 0; i < cDetails.size(); i++) {
				String[] trans_ele = cDetails.elementAt(i).split(";");
				if( trans_ele.length > 0 ) {

					for( int j = 0; j < trans_ele.length; j++ ) {
						String alert = "header " + trans_ele[j];
						if( trans_ele[j].contains("client_port") ) {
							conDetails.client_port = getPortFromSetup(trans_ele[j]);
						}
						
						if( trans_ele[j].contains("server_port") ) {
							conDetails.server_port = getPortFromSetup(trans_ele[j]);
						}
						
						if( trans_ele[j].contains("destination") ) {
							int idx = trans_ele[j].indexOf("=");
							conDetails.hostIP = trans_ele[j].substring(idx + 1);
						}
						
						if( trans_ele[j].contains("source") ) {
							int idx = trans_ele[j].indexOf("=");
							String srcHostIP = trans_ele[j].substring(idx + 1);
						}
					}
				}
			}

			if( conDetails.client_port == null ||
				conDetails.server_port == null ||
				conDetails.hostIP == null || conDetails.hostIP.isEmpty())
			{
				conDetails = null;
			}
		}

		return conDetails;
	}

	@Override
	public void StateChanged(RTSPClient aClient) {

	}

}
