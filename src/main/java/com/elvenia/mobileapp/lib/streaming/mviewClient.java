/*
 * Drives one client session over RTSP. run() connects, and each RTSP response then moves m_Status
 * along a fixed chain of DESCRIBE, SETUP and PLAY requests: video first, then an optional audio
 * stream, then a still-image data stream (payload 98), then a GPS data stream (payload 99). For
 * each media stream a decoder thread is paired with an RTPReceiver, the receiver's transport is
 * registered with the RTSP client, and the decoder is started once that stream's setup is
 * answered. Status 13 ends the chain; later snapshot, recording, goto and PTZ commands reuse the
 * same connection. Progress and errors reach the UI only as numbered messages through the Handler
 * given to setHandler.
 */
package com.elvenia.mobileapp.lib.streaming;

import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.codec.AMRDecoder;
import com.elvenia.mobileapp.lib.codec.GPSDecoder;
import com.elvenia.mobileapp.lib.codec.H264Decoder;
import com.elvenia.mobileapp.lib.codec.IDecoderThread;
import com.elvenia.mobileapp.lib.codec.JpegDecoder;
import com.elvenia.mobileapp.lib.codec.Mpeg4Decoder;
import com.elvenia.mobileapp.lib.codec.NALStream;
import com.elvenia.mobileapp.lib.codec.SequenceParameterSet;
import com.elvenia.mobileapp.lib.rtp.RTPReceiver;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;
import com.elvenia.mobileapp.lib.rtsp.RTSPClient;
import com.elvenia.mobileapp.lib.rtsp.RTSPClientObserver;
import com.elvenia.mobileapp.lib.rtsp.RTSPRequest;
import com.elvenia.mobileapp.lib.rtsp.RTSPResponse;
import com.elvenia.mobileapp.lib.rtsp.SessionDescription;
import com.elvenia.mobileapp.lib.rtsp.SessionStream;
import com.elvenia.mobileapp.lib.rtsp.StdRTSPClient;

public class mviewClient implements RTSPClientObserver, Runnable {
	@SuppressWarnings("unused")
	private final static String LOG_TAG = "mviewClient";	
		
	/**
	 * Decoder threads are taken from each decoder's getInstance(), and each receiver below hands
	 * its packets to one of them; shutDown stops them and drops the references.
	 */
	private IDecoderThread m_VideoDecoderThread = null;
	private IDecoderThread m_AudioDecoderThread = null;
	
	private IDecoderThread m_JPEGDecoderThread  = null;
	private IDecoderThread m_GPSDecoderThread  = null;
		
	@SuppressWarnings("unused")
	private int m_VideoDecoder = 0;
	@SuppressWarnings("unused")
	private int m_AudioDecoder = 0;
	
	private RTSPClient m_RTSPClient = null;
	private RTPReceiver m_VideoReceiver = null;
	private RTPReceiver m_AudioReceiver = null;
	private RTPReceiver m_JpegReceiver  = null;
	private RTPReceiver m_GPSReceiver   = null;

	private SessionDescription m_Sdp;

	private String m_sServerURL;
	private String m_sURI;
	private int m_Port;
	private String m_sUsername;
	private String m_sPassword;	
		
	private int    m_VideoWidth  = 640;
	private int    m_VideoHeight = 480;	
	
	/**
	 * Session progress: 0 before connecting, 2 after DESCRIBE is sent, 3/5/7/9 while a SETUP is
	 * outstanding, 4/6/8/10 while a PLAY is outstanding, and 13 once every available stream is set
	 * up.
	 */
	private int m_Status = 0;
	
	private boolean m_bGPSEnabled = false;
	
	private Handler m_Handler  = null;
	/**
	 * Two recording ids parsed from the body of the last 200 response to SAVE, each -1 when the
	 * body does not carry it.
	 */
	private int[]    m_LastRecId = new int[2];
	
	/**
	 * The RTSP client reports back through this object's observer callbacks, so every response,
	 * state change and connection result lands in this class.
	 */
	public mviewClient(){
		m_RTSPClient = new RTSPClient(this);
	}
	
	public void setHandler(Handler handler){
		m_Handler = handler;
	}
	
	public void setSessionDetails(String serverUrl, String port, 
			String username, String password, String broadcast_account)
	{
		m_sServerURL = serverUrl;
		m_sUsername = username;
		m_sPassword = password;
		m_Port = Integer.parseInt(port);
		m_sURI = "rtsp://" +  serverUrl + ":" +  port + "/" + broadcast_account;	
	}
	
	public int getRecordingId(int idx){
		if(idx < 2){
			return m_LastRecId[idx];
		}
		else return -1;
	}
	
	public void takeSnap(){
		if(m_RTSPClient != null){
			RTSPRequest snap_Req = new RTSPRequest("SNAP", m_sURI);
			m_RTSPClient.SendRequest(snap_Req);	
		}
	}
	
	/**
	 * Only sent once setup has finished (status 13); the 200 answer posts message 37 and any other
	 * status posts 39, both in CheckResponse.
	 */
	public void serverRecording(){
		if((m_RTSPClient != null) && (m_Status == 13)){
			RTSPRequest servrec_Req = new RTSPRequest("RECORD", m_sURI+"/video");
			m_RTSPClient.SendRequest(servrec_Req);	
		}
	}
	
	/**
	 * Requires only that setSessionDetails has run, not that setup is finished; the optional
	 * headers are added only for the non-null arguments.
	 */
	public void stopRecordRequest(String nameValue, String descValue, String tagValue){
		if(m_sURI != null){
			RTSPRequest SaveRecording = new RTSPRequest("SAVE", m_sURI+"/video");
			if(nameValue != null)
				SaveRecording.AddHeader("x-mview-recording-name", nameValue);
			if(descValue != null)
				SaveRecording.AddHeader("x-mview-recording-desc", descValue);
			if(tagValue != null)
				SaveRecording.AddHeader("x-mview-recording-keywords", tagValue);
			m_RTSPClient.SendRequest(SaveRecording);
		}
	}
	
	public void discardRecordRequest(){
		if(m_sURI != null){
			RTSPRequest discardRecording = new RTSPRequest("DISCARD", m_sURI+"/video");
			m_RTSPClient.SendRequest(discardRecording);
		}
	}
	
	/**
	 * The position goes in a plain-text body line such as "GOTO: 12\n", and nothing is sent before
	 * status 13.
	 */
	public void gotoPosition(String pos){
		if((m_RTSPClient != null) && (m_Status == 13)){
			RTSPRequest param_Req = new RTSPRequest("SET_PARAMETER", m_sURI);
			param_Req.setBody("text/text", ("GOTO: " + pos + "\n").getBytes());
			m_RTSPClient.SendRequest(param_Req);	
		}
	}
	
	public void ptzMove(String param, String value)
	{
		if((m_RTSPClient != null) && (m_Status == 13)){
			RTSPRequest param_Req = new RTSPRequest("SET_PARAMETER", m_sURI);
			param_Req.setBody("text/text", (param + ": " + value + "\n").getBytes());
			m_RTSPClient.SendRequest(param_Req);	
		}
	}
	
	/**
	 * Thread entry point; it only starts the connection, and everything after that is driven by
	 * ConnectionComplete and RequestComplete callbacks.
	 */
	public void run(){
		startConnection();
	}
	
	public int getStatus(){
		return m_Status;
	}

	public void shutDown() {
		
		// The connection is closed first, also before the DESCRIBE response. Once that response has
		// started video setup (status 3), the receivers are stopped, and then each decoder is told
		// to stop.
		m_RTSPClient.Disconnect();
		if(m_Status >= 3){
			if(m_VideoReceiver != null) m_VideoReceiver.stop();
			if(m_AudioReceiver != null) m_AudioReceiver.stop();
			
			if(m_JpegReceiver  != null) m_JpegReceiver.stop();
			if(m_GPSReceiver   != null) m_GPSReceiver.stop();
					
			if(m_VideoDecoderThread != null){				
				m_VideoDecoderThread.setState(0);
				m_VideoDecoderThread = null;
			}
			if(m_AudioDecoderThread != null){
				m_AudioDecoderThread.setState(0);
				m_AudioDecoderThread = null;
			}		
			// The JPEG and GPS decoders are also interrupted, so a thread blocked in a wait can
			// notice the state change; a failing cast or interrupt is only printed.
			if(m_JPEGDecoderThread != null){
				m_JPEGDecoderThread.setState(0);
				try{
					((JpegDecoder)m_JPEGDecoderThread).interrupt();
				}catch(Exception e){
					e.printStackTrace();
				}
				m_JPEGDecoderThread = null;
			}		
			if(m_GPSDecoderThread != null){
				m_GPSDecoderThread.setState(0);
				try{
					((GPSDecoder)m_GPSDecoderThread).interrupt();
				}catch(Exception e){
					e.printStackTrace();
				}
				m_GPSDecoderThread = null;
			}			
		}
	}
	
	private void startConnection(){
		        
        m_RTSPClient.SetServerAddress(m_sServerURL);
        m_RTSPClient.SetPort(m_Port);
        m_RTSPClient.SetUsername(m_sUsername);
        m_RTSPClient.SetPassword(m_sPassword);
        m_RTSPClient.Connect();
	}		
	
	/**
	 * A successful connect is acted on only from status 0, so a repeated success after setup has
	 * begun raises the same error as a failed connect.
	 */
	public void ConnectionComplete(int aError) {
		if((aError == 0) && (m_Status == 0)){
			m_Status = 2;
	        RTSPRequest describe_Req = new RTSPRequest("DESCRIBE", m_sURI);		
	        m_RTSPClient.SendRequest(describe_Req);
		}else{
			errorAlert(-3);
		}
	}
	
	@Override
	public RTSPResponse InboundRequest(RTSPRequest aRequest) {
		return null;
	}

	/**
	 * Posts message 56 when a handler is set; with no handler the error is dropped.
	 */
	private void errorAlert(int error){
		if(m_Handler != null){
			Message msg = m_Handler.obtainMessage(56);
			m_Handler.sendMessage(msg);
		}			
	}
	
	@Override
	public void StateChanged(RTSPClient aClient) {		
		// Client state 500 is treated as a connection failure and raises the common error message.
		if(aClient.State() == 500){
			errorAlert(-3);
		}	
	}
	@Override
	public void viewerArrived() {}
	@Override
	public void viewerDeparted() {}
	
	@Override
	public void requestTimeOut(RTSPRequest aReqest) {}

	@Override
	public void RequestComplete(RTSPRequest aRequest, 
			RTSPResponse aResponse) {
		// Responses that CheckResponse rejects never advance the status, so the setup chain waits
		// at its current step.
		if(CheckResponse(aRequest, aResponse)){			
			switch(m_Status){
				case 2:
					OnDescribeComplete(aRequest, aResponse);
					break;
				// Answer to the video SETUP: PLAY is sent and the video decoder starts right away,
				// without waiting for the PLAY answer.
				case 3:
					OnMediaStreamSetupResponse(m_VideoReceiver, aRequest,  aResponse);
					m_Status  = 4;
					m_VideoDecoderThread.setState(1);
					m_VideoDecoderThread.startThread();
					break;
				case 5:
					OnMediaStreamSetupResponse(m_AudioReceiver, aRequest,  aResponse);
					m_Status = 6;
					m_AudioDecoderThread.setState(1);
					m_AudioDecoderThread.startThread();
					break;
				// Answer to the video PLAY. When audio setup is sent, the decoder reference stays
				// set and the switch stops here; when there is no audio stream, or audio
				// initialization cleared the decoder, control falls through to the still-image
				// step.
				case 4:
					Message msg = m_Handler.obtainMessage(4);
					m_Handler.sendMessage(msg);
					SessionStream audioStream = m_Sdp.FindStreamByType(SessionStream.STREAM_MEDIA_TYPE_AUDIO);
					if(audioStream != null){
						InitializeAudioStream(audioStream);
						if(m_AudioDecoderThread != null) break;
					}
					// no audio stream: go on with the still image stream
				case 6:
					Message message = m_Handler.obtainMessage(6);
					m_Handler.sendMessage(message);
					SessionStream stillstream = m_Sdp.FindStreamByTypeAndFormat(SessionStream.STREAM_MEDIA_TYPE_DATA, 98);
					if(stillstream != null){	
						RTPPayloadFormat payloadFormat = m_Sdp.GetPayloadFormatByID(stillstream.RTPPayloadFormat());
						m_JPEGDecoderThread = JpegDecoder.getInstance();
				        m_JpegReceiver = new RTPReceiver(m_RTSPClient,
				        		stillstream.Port(),
				                stillstream.Port() + 1,
				                stillstream.RTPPayloadFormat(),
				                payloadFormat.ClockRate(),
				                m_JPEGDecoderThread);
				        
				        m_RTSPClient.CreateRtpTransport(m_JpegReceiver);
				        
				        sendSetupRequest(stillstream.ControlUrl(),
				        		m_JpegReceiver.RtspTransportHeader());
				        
				        m_Status = 7;
					}
					else{
				        m_Status = 13;
					}
					break;
				case 7:
					OnMediaStreamSetupResponse(m_JpegReceiver, aRequest,  aResponse);
				    m_Status = 8;
				    m_JPEGDecoderThread.setState(1);
					m_JPEGDecoderThread.startThread();
					break;
				// Answer to the still-image PLAY; a missing payload-99 stream posts message 57 and
				// ends setup.
				case 8:
					SessionStream gpsstream = m_Sdp.FindStreamByTypeAndFormat(SessionStream.STREAM_MEDIA_TYPE_DATA, 99);
					if(gpsstream != null){	
						RTPPayloadFormat payloadFormat = m_Sdp.GetPayloadFormatByID(gpsstream.RTPPayloadFormat());
						m_GPSDecoderThread = GPSDecoder.getInstance();
				        m_GPSReceiver = new RTPReceiver(m_RTSPClient,
				        		gpsstream.Port(),
				                gpsstream.Port() + 1,
				                gpsstream.RTPPayloadFormat(),
				                payloadFormat.ClockRate(),
				                m_GPSDecoderThread);
				        
				        m_RTSPClient.CreateRtpTransport(m_GPSReceiver);
				        
				        sendSetupRequest(gpsstream.ControlUrl(),
				        		m_GPSReceiver.RtspTransportHeader());
				        
				        m_Status = 9;
					}
					else{
						Message gps_msg = m_Handler.obtainMessage(57);
						m_Handler.sendMessage(gps_msg);
				        m_Status = 13;
					}
					break;
				case 9:
					OnMediaStreamSetupResponse(m_GPSReceiver, aRequest,  aResponse);
					m_Status = 10;
					break;
				// The GPS decoder starts only after its PLAY is answered, unlike video, audio and
				// JPEG, which start as soon as PLAY is sent.
				case 10:
					m_GPSDecoderThread.setState(1);
					m_GPSDecoderThread.startThread();
					m_Status = 13;
					break;
				case 12:
					m_Status = 13;
					break;
			}
		}		
	}

	/**
	 * Returns true for status 1 and for 200; a 401 only returns false and raises an error once the
	 * request has no retries left, and any other code raises the generic error.
	 */
	private boolean CheckResponse(RTSPRequest aRequest, RTSPResponse aResponse) {
		boolean result = false;
		
		switch(aResponse.statusCode()){
			case 1:
				result = true;
				break;
			case 200:
				if(aRequest.Method().compareTo("RECORD") == 0){
					Message msg = m_Handler.obtainMessage(37);
					m_Handler.sendMessage(msg);
				}
				if(aRequest.Method().compareTo("SETUP") == 0){
					/*
					 * transport header to be parsed if needed
					 */
					aRequest.GetHeaderValue("Transport");
				}
				if(aRequest.Method().compareTo("SAVE") == 0){
					// The body is read as key=value pairs split by '&': "a=12&b=34" stores {12,
					// 34}, "a=12" stores {12, -1}, and a body whose first '=' is at index 0 or
					// absent leaves both at -1.
					byte[] resp = aResponse.body();
					m_LastRecId[0] = -1; m_LastRecId[1] = -1;
					if(resp != null){
						String res = new String(resp);	
						int id_eq = res.indexOf("=");
						int id_and;
						if(id_eq > 0){
							id_and = res.indexOf("&", id_eq);
							String rec;
							if(id_and < 0){
								id_and = res.length();
								rec = res.substring(id_eq+1, id_and);
								m_LastRecId[0] = Integer.parseInt(rec);
							}
							else {
								rec = res.substring(id_eq+1, id_and);
								if(rec != null){	
									m_LastRecId[0] = Integer.parseInt(rec);
									id_eq = res.indexOf("=", id_and);
									if(id_eq  > 0){
										rec = res.substring(id_eq+1, res.length());	
										m_LastRecId[1] = Integer.parseInt(rec);					
										}
								}
							}
						}			
					}
					// Message 38 is posted only when at least one id was found.
					if(m_LastRecId[0] != -1 || m_LastRecId[1] != -1){
						Message msg = m_Handler.obtainMessage(38);
						m_Handler.sendMessage(msg);
					}
				}
				
				result = true;
				break;
			case 401:
				if(aRequest.RetryCount() <= 0){	
					errorAlert(-6);
				}
				break;
			default:
				if(aRequest.Method().compareTo("RECORD") == 0){
					Message msg = m_Handler.obtainMessage(39);
					m_Handler.sendMessage(msg);
				}
				errorAlert(-65535);
				break;
		}
		return result;
	}

	/**
	 * Only a 200 answer builds the session description; any other accepted code leaves status 2
	 * and sends nothing further.
	 */
	private void OnDescribeComplete(RTSPRequest aRequest, RTSPResponse aResponse) {
		switch(aResponse.statusCode()){
			case 200:
				m_Sdp = new SessionDescription(new String(aResponse.body()));
				SessionStream stream = m_Sdp.FindStreamByType(SessionStream.STREAM_MEDIA_TYPE_VIDEO);
				InitializeVideoStream(stream);
				break;
			default:
				break;
		}
	}
	
	/**
	 * The status is set to 3 before the SETUP is sent, so the matching answer is routed to the
	 * video-setup case; a stream whose decoder fails to initialize gets no SETUP.
	 */
	private void InitializeVideoStream(SessionStream aStream){
		m_Status = 3;
		
	    RTPPayloadFormat payloadFormat = m_Sdp.GetPayloadFormatByID(aStream.RTPPayloadFormat());
	 
	    int initialized = 0;
		if(payloadFormat != null){
			// H.264 needs sprop-parameter-sets with a comma after at least one character, split
			// into SPS and PPS; otherwise initialized stays 0.
			if(payloadFormat.Encoding().toLowerCase().contains("h264")){
				m_VideoDecoder = 2;
				m_VideoDecoderThread = H264Decoder.getInstance();
				if(payloadFormat.getParameter().containsKey("sprop-parameter-sets")){
					String parameter_sets = payloadFormat.getParameter().get("sprop-parameter-sets");
				    if(parameter_sets != null){ 
				    	int idx = parameter_sets.indexOf(",");
					    if(idx > 0){
					    	String sps = parameter_sets.substring(0, idx);
					    	String pps = parameter_sets.substring(idx +1);
					    	
					    	int len = sps.length();
					    	// Counts '=' characters from the end down to index 1 so the decode
					    	// length excludes padding, e.g. a 16-character string ending "==" is
					    	// decoded from its first 14 characters.
					    	for(int i = sps.length() - 1; i > 0; i--)
					    		if(sps.charAt(i) == '='){ len--;}
					    	
					    	byte[] bsps = Base64.decode(sps.getBytes(), 0, len, Base64.NO_PADDING);
					    	SequenceParameterSet a_SPS = NALStream.ParseSequenceParameterSet(new NALStream(bsps));
							
					    	/**
					    	 * Derive the frame size from the SPS
					    	 */
					    	if(a_SPS.pic_width_in_mbs < 50){	  
					    		// Only SPS widths under 50 macroblocks replace the 640x480
					    		// defaults. If width is more than 4:3 of the height, height
					    		// becomes width*9/16: 40 macroblocks wide and 23 high give
					    		// 640x360. Otherwise height comes from the SPS: 40 and 30 give
					    		// 640x480.
					    		m_VideoWidth = a_SPS.pic_width_in_mbs * 16;
					    		if(a_SPS.pic_width_in_mbs*3 > a_SPS.pic_height_in_map_units*4)
								{
									m_VideoHeight = a_SPS.pic_width_in_mbs*9;
								} else {
									m_VideoHeight = a_SPS.pic_height_in_map_units*16;
								}
					    	}

					    	len = pps.length();
					    	for(int i =  pps.length()-1; i > 0; i--)
					    		if(pps.charAt(i) == '='){ len--;}

					    	byte[] bpps = Base64.decode(pps.getBytes(), 0, len, Base64.NO_PADDING);
							
							/**
							 * Create the decoder config
							 */
							int sps_len = bsps.length;
							// Builds an Annex B buffer, a 00 00 00 01 start code before SPS and
							// before PPS; a 10-byte SPS and 4-byte PPS give 22 bytes, with the PPS
							// at offset 18.
							byte[] config = new byte [bpps.length + sps_len + 8];
		            
							/**
							 * sps
							 */
							config[0] = 0;
							config[1] = 0;
							config[2] = 0;
							config[3] = 1;
							System.arraycopy(bsps, 0, config, 4, sps_len);
							
							/**
							 * pps
							 */
							config[sps_len+4] = 0;
							config[sps_len+5] = 0;
							config[sps_len+6] = 0;
							config[sps_len+7] = 1;
							System.arraycopy(bpps, 0, config, sps_len+8, bpps.length);
							
							// A hex "config" parameter takes priority; when it does not parse, the
							// built SPS/PPS buffer is used instead.
							if(payloadFormat.getParameter().containsKey("config")){
								
								String sconfig = payloadFormat.getParameter().get("config");
								try{
									byte[] decoder_Config = StringUtils.StringToHexVal(sconfig);
									initialized = m_VideoDecoderThread.initializeDecoder(decoder_Config, m_VideoWidth, m_VideoHeight);
								}
								catch(IllegalArgumentException e){
									initialized = m_VideoDecoderThread.initializeDecoder(config, m_VideoWidth, m_VideoHeight);										
								}									
							}
							else{
								initialized = m_VideoDecoderThread.initializeDecoder(config,
										m_VideoWidth, m_VideoHeight);								
							}	    
					    }
					}				
				}
			}
			else{
				// MPEG-4 video needs a "config" parameter that parses as hex; if it is missing or
				// invalid, initialized stays 0.
				if(payloadFormat.Encoding().toLowerCase().contains("mp4v-es")){
					m_VideoDecoder = 1;
					m_VideoDecoderThread = Mpeg4Decoder.getInstance();
					
					if(payloadFormat.getParameter().containsKey("config")){
						/**
						 * read config setting
						 */
						
						String config = payloadFormat.getParameter().get("config");
						try{
							byte[] decoder_Config = StringUtils.StringToHexVal(config);
							
							/**
							 * initialize the decoder thread
							 */
							initialized = m_VideoDecoderThread.initializeDecoder(decoder_Config, m_VideoWidth, m_VideoHeight);
						}
						catch(IllegalArgumentException e){
																				
						}
					}				
				}
				else{
					m_VideoDecoder = 0;
				}
			}
						
			if(initialized == 1){			
				// The receiver uses the stream's port and the port after it, and is registered
				// with the client before SETUP so its transport header can be sent.
				m_VideoReceiver = new RTPReceiver(m_RTSPClient,
	                aStream.Port(),
	                aStream.Port() + 1,
	                aStream.RTPPayloadFormat(),
	                payloadFormat.ClockRate(),
	                m_VideoDecoderThread);
        
				m_RTSPClient.CreateRtpTransport(m_VideoReceiver);    
	
				sendSetupRequest(aStream.ControlUrl(),
						m_VideoReceiver.RtspTransportHeader());
			}
			else{
				if(m_VideoDecoderThread != null) m_VideoDecoderThread = null;
			}			
		}
	}

	/**
	 * Status 5 routes the SETUP answer to the audio case; if no SETUP is sent, the audio decoder
	 * reference is null, which makes the video-PLAY case fall through.
	 */
	private void InitializeAudioStream(SessionStream audioStream) {

        m_Status = 5;
        RTPPayloadFormat payloadFormat = m_Sdp.GetPayloadFormatByID(audioStream.RTPPayloadFormat());
   
        int initialized = 0;
		if(payloadFormat != null){
			if(payloadFormat.Encoding().toLowerCase().contains("amr")){
				
				m_AudioDecoderThread = AMRDecoder.getInstance();
				m_AudioDecoder = 3;

				// A missing ptime attribute passes 0 to the AMR decoder.
				String packet_time = audioStream.GetAttribute("ptime");
				
				int pkt_time = 0;
				if(packet_time != null){
					pkt_time = Integer.parseInt(packet_time);
				}
				
				initialized = 
					m_AudioDecoderThread.initializeAudioDecoder(payloadFormat, pkt_time);
			}
			else{
				// mpeg4-generic audio is recognised but left uninitialized, so no audio receiver
				// or SETUP is created.
				if(payloadFormat.Encoding().toLowerCase().contains("mpeg4-generic")){
					
					m_AudioDecoder = 4;
					
					// AAC decoding is not supported
					initialized = 0;
				}
				else{
					m_AudioDecoder = 0;
				}
			}
						
			if(initialized == 1){
				
				m_AudioReceiver = new RTPReceiver(m_RTSPClient,
	                audioStream.Port(),
	                audioStream.Port() + 1,
	                audioStream.RTPPayloadFormat(),
	                payloadFormat.ClockRate(),
	                m_AudioDecoderThread);
        
				m_RTSPClient.CreateRtpTransport(m_AudioReceiver);    
			
				sendSetupRequest(audioStream.ControlUrl(),
						m_AudioReceiver.RtspTransportHeader());
			}
			else{
				if(m_AudioDecoderThread != null) m_AudioDecoderThread = null;				
			}
		}
	}	
	
	/**
	 * The control URL is appended after a slash, so a control URL of "video" gives m_sURI +
	 * "/video".
	 */
	private void sendSetupRequest(String controlUrl, String transportHeader) {
        String URI = m_sURI + '/' + controlUrl;
        
        RTSPRequest Setup = new RTSPRequest("SETUP", URI);
        Setup.setHeader("Transport", transportHeader);

        m_RTSPClient.SendRequest(Setup);
    }

	private void OnMediaStreamSetupResponse(RTPReceiver receiver, RTSPRequest aRequest,
			RTSPResponse aResponse) {        
	    // Only the first Session header value is used; when it is empty, the receiver gets no
	    // session id and no PLAY is sent.
	    String Session = aResponse.GetHeaderValue("Session").firstElement();
	        
	    if(Session.length() != 0){
	    	
	    	receiver.SetSessionId(Session);
	    	
	        // PLAY reuses the SETUP URI of the same stream and carries the session id just stored
	        // on its receiver.
	        RTSPRequest playRequest = new RTSPRequest("PLAY", aRequest.URI());
	        playRequest.setHeader("Session", receiver.SessionID());           
	        m_RTSPClient.SendRequest(playRequest);
	    }
	}

	@Override
	public void StateChanged(StdRTSPClient aClient) {
	}
}
