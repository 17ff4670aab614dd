/*
 * Receives one H.264 video stream over RTP with an RTCP companion and feeds it to a shared
 * H264Decoder. The caller constructs it with the negotiated ports, calls setup with the SDP so
 * SPS/PPS and resolution are extracted, then start once both sockets report connected. Connection,
 * error and sync events go to the Handler given to setup as messages 151, -2 and 0. stop releases
 * RTCP and transport, so the receiver is used once per session.
 */
package com.elvenia.mobileapp.lib.externalcam;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.codec.H264Decoder;
import com.elvenia.mobileapp.lib.codec.NALStream;
import com.elvenia.mobileapp.lib.packetizer.IRTPPacketizer;
import com.elvenia.mobileapp.lib.renderer.IVideoRenderer;
import com.elvenia.mobileapp.lib.rtp.IRTPStreamReceiver;
import com.elvenia.mobileapp.lib.rtp.RTCP;
import com.elvenia.mobileapp.lib.rtp.RTPTransport;
import com.elvenia.mobileapp.lib.rtp.RtpStreamSyncInfo;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;
import com.elvenia.mobileapp.lib.rtsp.SessionDescription;
import com.elvenia.mobileapp.lib.rtsp.SessionStream;
import com.elvenia.mobileapp.lib.utilities.Size;

public class VideoReceiver implements IRTPStreamReceiver {
	private static final String TAG = VideoReceiver.class.getSimpleName();
	private boolean      m_bPreview            = true;
	private H264Decoder  m_VideoDecoderThread  = null;
	private RTPTransport m_RTPTransport        = null;
	private RTCP         m_RTCP                = null;
	private int          m_VidWidth            = 320;
	private int          m_VidHeight           = 240;
	/**
	 * Annex-B SPS+PPS block built by initializeVideoStream; it stays null until an H.264 SDP with
	 * sprop-parameter-sets is parsed, and getConfig then returns null.
	 */
	byte[]               m_Config              = null;
	/**
	 * Bitmask of socket states: bit 0x10 for RTP and 0x01 for RTCP, so isConnected needs both,
	 * giving 0x11.
	 */
	private int m_ConnectionState	= 0;
	private boolean m_bStarted = false;
	private     Handler m_Handler = null;
	private final static int CONNECTION_BIT_RTP = 0x00000010;
	private final static int CONNECTION_BIT_RTCP = 0x00000001;
	private final static int CONNECTION_BITS_CONNECTED = 0x00000011;
	private int m_RTPPort = -1;
    private int m_RTCPPort = -1;
	
	private long m_SyncSrc = 0;
	private RtpStreamSyncInfo rtpStreamSyncInfo = null;
	
	public  VideoReceiver(String localIPAddress, int localRTPPort, String remoteIPAddress, int remoteRTPPort) {
		m_SyncSrc = 0x5efba604L;

		m_RTPTransport            = new RTPTransport(this, localIPAddress, localRTPPort, remoteIPAddress, remoteRTPPort);
		m_RTPTransport.setLatency(200000000L);
		// RTCP sits on the port after RTP on both ends, the usual RTP pairing.
		m_RTCP                    = new RTCP(this, m_SyncSrc, localIPAddress, localRTPPort + 1, remoteIPAddress, remoteRTPPort + 1);
		// Both local ports are kept so onStreamStateUpdate can tell which socket reported.
		m_RTPPort = localRTPPort;
		m_RTCPPort = localRTPPort + 1;
	}

	public boolean setup(Handler handler, SessionDescription sdp, IVideoRenderer videoRenderer) {
		// The SDP must be parsed first because it fills m_Config and the size the decoder needs;
		// on failure nothing is connected and the handler is not stored.
		if ((null == sdp) || (false == initializeVideoStream(sdp))) {
			return false;
		}

		m_Handler = handler;

		m_RTPTransport.connect();
		m_RTCP.connect();
		if (videoRenderer != null) {
			// A decoder is only made when a renderer is given; otherwise start skips it and
			// startPlay gets a null decoder.
			m_VideoDecoderThread = H264Decoder.getInstance();
			if (m_VideoDecoderThread.initializeDecoder(m_Config, m_VidWidth, m_VidHeight, videoRenderer) != 1) {
				return false;
			}
		}
		return true;
	}

	public String getConfig() {
		return m_Config != null ? StringUtils.HexEncode(m_Config) : null;
	}
	
	public void setPreview(boolean prev) {
		m_bPreview = prev;
	}
	
	public void requestNextFrame(H264Decoder.FrameListener l) {
		if (m_VideoDecoderThread != null) {
			m_VideoDecoderThread.requestNextFrame(l);
		}
	}
	/**
	 * Marks the receiver started so later connection updates stop asking for play, then starts
	 * decoder, RTP playback and RTCP.
	 */
	public void start() {
		m_bStarted = true;
		if (m_VideoDecoderThread != null) {
			// 1 = started
			m_VideoDecoderThread.setState(1);
			m_VideoDecoderThread.start();
		}
		m_RTPTransport.setState(1);
		m_RTPTransport.startPlay(m_RTCP, m_VideoDecoderThread);
		m_RTCP.start();
	}

	/**
	 * RTCP and transport references are dropped here, so methods that forward to m_RTPTransport
	 * must not be called after stop.
	 */
	public void stop() {
		m_bStarted = false;

		if (m_RTCP != null) {
		    m_RTCP.stop();
			m_RTCP = null;
		}
		if (m_RTPTransport != null) {
			// 0 = stopped
			m_RTPTransport.setState(0);
			m_RTPTransport = null;
		}

		if (m_VideoDecoderThread != null) {
			m_VideoDecoderThread.setState(0);
		}
	}

	public void setupVideoSender(IRTPPacketizer videoStream) {
		m_RTPTransport.setupRTPPacketizer(videoStream);
	}
	
	/**
	 * Succeeds only for an H.264 payload whose sprop-parameter-sets holds "SPS,PPS" in Base64;
	 * every other case returns false and leaves m_Config unchanged.
	 */
	private boolean  initializeVideoStream(SessionDescription sdp) {
		SessionStream stream  = sdp.FindStreamByType(SessionStream.STREAM_MEDIA_TYPE_VIDEO);
		RTPPayloadFormat payloadFormat = sdp.GetPayloadFormatByID(stream.RTPPayloadFormat());		
		
		if (null == payloadFormat) {
			return false;
		}
		
		m_RTPTransport.setStreamFormat(payloadFormat);
		// Encoding match ignores case and accepts any name containing h264.
		if (true == payloadFormat.Encoding().toLowerCase().contains("h264")) {
			if (true == payloadFormat.getParameter().containsKey("sprop-parameter-sets")) {
				String parameter_sets = payloadFormat.getParameter().get("sprop-parameter-sets");
				// this particular parameter set is rejected
				if (parameter_sets.equals("J0KAHppmDY/YCIAAB9IAAdTAdDAAcUoAEk9d5caGAA4pQAJJ67y4dwiEUWA=,KM44gA==")){
					return false;
				}
				if (parameter_sets != null) {
					// The first comma splits the value; idx must be above 0, so an empty SPS
					// fails, and any further commas stay in the PPS text.
					int idx = parameter_sets.indexOf(",");
					if (idx > 0) {
						String sps = parameter_sets.substring(0, idx);
						String pps = parameter_sets.substring(idx + 1);

						// Each '=' after the first character shortens the decode length, so
						// "abcd==" gives len 4 and decodes only "abcd" with NO_PADDING.
						int len = sps.length();
						for (int i = sps.length() - 1; i > 0; i--) {
							if (sps.charAt(i) == '=')
								len--;
						}

						byte[] bsps = Base64.decode(sps.getBytes(),  0, len, Base64.NO_PADDING);
						
						NALStream ns = new NALStream(bsps);
						// Resolution parsed from the SPS replaces the 320x240 defaults before the
						// decoder is set up.
						Size size = NALStream.ParseSequenceParameterSet(ns).calculateResolution();
						m_VidWidth = size.getWidth();
						m_VidHeight = size.getHeight();
						len = pps.length();
						for (int i = pps.length() - 1; i > 0; i--) {
							if (pps.charAt(i) == '=')
								len--;
						}

						byte[] bpps = Base64.decode(pps.getBytes(), 0, len, Base64.NO_PADDING);

						// Annex-B codec config: start code + SPS + start code + PPS
						m_Config = new byte[bpps.length + bsps.length + 8];

						m_Config[0] = 0x00;
						m_Config[1] = 0x00;
						m_Config[2] = 0x00;
						m_Config[3] = 0x01;
						System.arraycopy(bsps, 0, m_Config, 4, bsps.length);
						m_Config[bsps.length + 4] = 0x00;
						m_Config[bsps.length + 5] = 0x00;
						m_Config[bsps.length + 6] = 0x00;
						m_Config[bsps.length + 7] = 0x01;
						System.arraycopy(bpps, 0, m_Config, bsps.length + 8, bpps.length);

						return true;
					}				
				}
			}
		}
		
		return false;
	}

	public boolean isConnected() {
		return m_ConnectionState == (CONNECTION_BITS_CONNECTED);
	}

	/**
	 * Ports are checked separately, so one call updates the bit for whichever socket matches.
	 */
	@Override
	public void onStreamStateUpdate(int port, boolean state) {
		// if we have had both connection established (maybe even from different
		// sources),
		// then signal state upstream
		if (port == m_RTPPort) {
			if (state){
				m_ConnectionState |= CONNECTION_BIT_RTP;
			}else{
				// Masking with the other bit clears only this one, e.g. 0x11 & 0x01 leaves 0x01
				// when RTP drops.
				m_ConnectionState &= CONNECTION_BIT_RTCP;
			}
			
		}
		if (port == m_RTCPPort) {
			if (state){
				m_ConnectionState |= CONNECTION_BIT_RTCP;
			}else{
				m_ConnectionState &= CONNECTION_BIT_RTP;
			}
		}
		// Play is only requested before start, so a reconnect during playback does not post 151
		// again.
		if (m_ConnectionState == CONNECTION_BITS_CONNECTED
				&& m_bStarted == false) {
			// 151 = video connected, request play
			Message msg = m_Handler.obtainMessage(151);
			m_Handler.sendMessage(msg);
		} 
	}

	@Override
	public void onError() {
		Message msg = m_Handler.obtainMessage(-2);
		m_Handler.sendMessage(msg);
	}
	
	@Override
	public void onHandleSync(RtpStreamSyncInfo rtpStreamSyncInfo) {
		this.rtpStreamSyncInfo = rtpStreamSyncInfo;
		// 0 = sync message, id 1 = video stream
		Message msg = m_Handler.obtainMessage(0);
		Bundle bundle = new Bundle();
		bundle.putInt("id", 1);
		msg.setData(bundle);
		m_Handler.sendMessage(msg);
	}
	@Override
	public RtpStreamSyncInfo getSyncInfo() {
		return rtpStreamSyncInfo;
	}
	@Override
	public void setStreamTimeStampOffset(long offset, boolean isMasterStream) {
		m_RTPTransport.setStreamTimeStampOffset(offset);
		
	}
	@Override
	public void resetStream() {
		m_RTPTransport.resetStream();
	}
	@Override
	public void setStreamLatency(long latency) {
		m_RTPTransport.setLatency(latency);
	}
	@Override
	public long getStreamLatency() {
		return m_RTPTransport.getLatency();
	}
	@Override
	public String getName() {
		return "Video";
	}
}
