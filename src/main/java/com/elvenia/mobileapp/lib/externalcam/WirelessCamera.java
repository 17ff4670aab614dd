/*
 * Runs a live session with a network camera: RTSPWifiCam does the RTSP exchange and reports
 * progress to the internal handler. That handler creates a VideoReceiver or AudioReceiver when a
 * setup-done message carries ports, asks for play once a receiver reports its sockets connected,
 * and starts the receiver when play succeeds. Receivers are registered with an RTPStreamManager
 * that gets their sync events. Results and errors are forwarded to the owner handler, so
 * setHandler must be called before startLiveConnect; stopPreview tears everything down.
 */
package com.elvenia.mobileapp.lib.externalcam;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elvenia.mobileapp.lib.clock.IClock;
import com.elvenia.mobileapp.lib.clock.PipelineClock;
import com.elvenia.mobileapp.lib.codec.H264Decoder;
import com.elvenia.mobileapp.lib.packetizer.IRTPPacketizer;
import com.elvenia.mobileapp.lib.renderer.IRenderer;
import com.elvenia.mobileapp.lib.renderer.mViewRenderer;
import com.elvenia.mobileapp.lib.rtp.RTPStreamManager;
import com.elvenia.mobileapp.lib.rtsp.SessionDescription;

public class WirelessCamera extends AbstractExternalCamera {
    private static final  String TAG = WirelessCamera.class.getSimpleName();
    private static final boolean DEBUG = true;

    private RTSPWifiCam m_RTSPWifiCam = null;
    private VideoReceiver  m_VideoReceiver  = null;    
    private AudioReceiver  m_AudioReceiver  = null;    
	private RTPStreamManager m_RtpStreamManager = null;
	private IClock clock = null;
	IRenderer renderer;
    
    String m_sIPAddress = null;
    String m_sPath = null;
    Handler m_OwnerHandler = null;
    
    private boolean isFile = false;
    private boolean mForceAudioPlayback = false;

    SharedPreferences preferences;
    
    public WirelessCamera(String ipAdress,SharedPreferences sharedPreferences) {
    	m_sIPAddress = ipAdress;
    	// Short constructor uses a fixed path and leaves the file and forced-audio flags false.
    	m_sPath = "/xxx.mp4";
    	preferences = sharedPreferences;
    }
    
    public WirelessCamera(String ipAdress, String path,SharedPreferences sharedPreferences) {
        this(ipAdress, path, sharedPreferences, false, false);
    }
    
    public WirelessCamera(String ipAddress, String path, SharedPreferences sharedPreferences, boolean is_file, boolean forceAudioPlayback) {
        m_sIPAddress = ipAddress;
        m_sPath = path;
        preferences = sharedPreferences;
        isFile = is_file;
        mForceAudioPlayback = forceAudioPlayback;
    }
    
    /**
     * Creates the RTSP client, stream manager, clock and renderer; all of them are released by
     * stopPreview, and calling again builds fresh ones.
     */
    public void startLiveConnect() {
    	m_RTSPWifiCam = new RTSPWifiCam(m_sIPAddress, m_sPath, preferences, isFile, mForceAudioPlayback);
    	if (m_RTSPWifiCam != null) {
    		// m_Handler receives all RTSP and receiver progress messages handled below.
    		m_RTSPWifiCam.connect(m_Handler);
    	}
		// The preference, default false, is passed to the stream manager as its second argument.
		m_RtpStreamManager = new RTPStreamManager(m_RTSPWifiCam,
				preferences.getBoolean(
						"wificam_master_stream_audio_pref", false));
		clock = PipelineClock.getClockInstance();
		clock.play();	
		renderer = mViewRenderer.getInstance();
    }
    
    public SessionDescription getSDP() {
    	return  m_RTSPWifiCam != null ? m_RTSPWifiCam.getSDP() : null;
    }
    
    public String getConfig() {
    	return m_VideoReceiver != null ?  m_VideoReceiver.getConfig() : null;
    }
    
	public void setupVideoSender(IRTPPacketizer videoStream) {
		if (m_VideoReceiver != null) {
			m_VideoReceiver.setupVideoSender(videoStream);
		}
	}
	
	public void setupAudioSender(IRTPPacketizer audioStream) {
		if (m_AudioReceiver != null) {
			m_AudioReceiver.setupAudioSender(audioStream);
		}
	}
	
    public void setHandler(Handler h) {
    	m_OwnerHandler = h;
    }
    public void requestNextFrame(H264Decoder.FrameListener l) {
    	if(m_VideoReceiver != null) {
    		m_VideoReceiver.requestNextFrame(l);
    	}
    }
    
	/**
	 * Order is manager, clock, RTSP connection, then receivers; nulling each field makes the
	 * handler cases that check for null ignore late messages.
	 */
	public void stopPreview() {
		if (m_RtpStreamManager != null) {
			m_RtpStreamManager.stop();
			m_RtpStreamManager = null;
		}
		if (clock != null) {
			clock.stop();
			clock = null;
		}
		if (m_RTSPWifiCam != null) {
			m_RTSPWifiCam.disconnect();
			m_RTSPWifiCam = null;
		}
		if (m_VideoReceiver != null) {
			m_VideoReceiver.stop();
			m_VideoReceiver = null;
		}
		if (m_AudioReceiver != null) {
			m_AudioReceiver.stop();
			m_AudioReceiver = null;
		}
		m_RTSPWifiCam = null;
	}

	public void stopLiveMode() {
		stopPreview();
	}
    
    /**
     * A Handler made without a Looper binds to the looper of the thread that constructs this
     * camera, so messages are handled there.
     */
    private final Handler m_Handler = new Handler() {
        @Override
    	public void handleMessage(Message msg) {	
            switch (msg.what)
            {
            // Errors posted by receivers as -2 are passed to the owner unchanged.
            case -2: {
            	// error, forward to owner
            	Message m = m_OwnerHandler.obtainMessage(-2);
            	m_OwnerHandler.sendMessage(m);
            	break;
            }
			case 0:
				// stream sync
				if (m_RtpStreamManager == null) {
					break;
				}
				// A missing id defaults to -1 and matches no case; id 1 comes from
				// VideoReceiver.onHandleSync, id 0 selects the audio receiver.
				int id = msg.getData().getInt("id", -1);
				switch (id) {
					case 0: {
						m_RtpStreamManager.onHandleSync(m_AudioReceiver,m_AudioReceiver.getSyncInfo());
						break;
					}
					case 1: {
						m_RtpStreamManager.onHandleSync(m_VideoReceiver, m_VideoReceiver.getSyncInfo());
						break;
					}
				}
				break;
            case 56:
            // Codes 56 and 500 both reach the owner as 500.
            case 500: {
            	Message m = m_OwnerHandler.obtainMessage(500);
            	m_OwnerHandler.sendMessage(m);
            	break;
            }
            case 150:
            	// video setup done
            	if(m_RtpStreamManager != null) {
            		Bundle bundle = msg.getData();
            		int port_s = bundle.getInt("server_port",-1);
            		int port_c = bundle.getInt("client_port",-1);
            		String local_host = bundle.getString("local_host");
            		// Without both ports no receiver is made and the setup result is dropped.
            		if(port_s == -1 || port_c == -1) {
            			break;
            		}
            		// The receiver is registered with the manager before setup, so a failed setup
            		// still leaves it registered.
            		m_VideoReceiver = new VideoReceiver(local_host, port_c, m_sIPAddress, port_s);
            		m_RtpStreamManager.registerRtpStreamReceiver(m_VideoReceiver);
            		
            		if(	m_VideoReceiver != null &&
            			m_RTSPWifiCam != null &&
            			!m_VideoReceiver.setup(m_Handler,m_RTSPWifiCam.getSDP(), renderer.getVideoRenderer())){
            			
            			// The owner gets -4 when SDP parsing or decoder start fails.
            			Message m = m_OwnerHandler.obtainMessage(-4);
        				m_OwnerHandler.sendMessage(m);
            		}
            	}
            	break;
            case 151:
            	// video connected, request play
            	if(m_RTSPWifiCam != null) {
            		m_RTSPWifiCam.sendPlayVideo();
            	}
            	break;
            case 152:
            	// video play ok
    			if(m_VideoReceiver != null && m_VideoReceiver.isConnected()){
    				m_VideoReceiver.start();
    				 Message message = m_Handler.obtainMessage(100);
    				 m_OwnerHandler.sendMessage(message);
    			}
            	break;
            case 154:
            	// audio setup done
            	if(m_RtpStreamManager != null) {
            		Bundle bundle = msg.getData();
            		int port_s = bundle.getInt("server_port",-1);
            		int port_c = bundle.getInt("client_port",-1);
            		String local_host = bundle.getString("local_host");
            		if(port_s == -1 || port_c == -1) {
            			break;
            		}
            		m_AudioReceiver = new AudioReceiver(local_host, port_c, m_sIPAddress, port_s);
            		m_RtpStreamManager.registerRtpStreamReceiver(m_AudioReceiver);
            		
            		if(	m_AudioReceiver != null &&
            			m_RTSPWifiCam != null) {
            			m_AudioReceiver.setup(m_Handler,m_RTSPWifiCam.getSDP());
            		}
            	}
            	break;
            case 155:
            	// audio connected, request play
            	if(m_RTSPWifiCam != null) {
            		m_RTSPWifiCam.sendPlayAudio();
            	}
            	break;
            case 156:
            	// audio play ok
    			if(m_AudioReceiver != null){
    				m_AudioReceiver.start();
    				 Message message = m_OwnerHandler.obtainMessage(101);
    				 m_OwnerHandler.sendMessage(message);
    			}
            	break;
            default:
            	break;
            }
    	}
    };

}
