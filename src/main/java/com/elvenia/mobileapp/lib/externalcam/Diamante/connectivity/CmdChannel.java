/*
 * Sends JSON command requests to a camera-side peer and pairs each one with a reply read on a
 * background thread. The synchronized command methods first make sure a session id exists,
 * starting a session if needed. They then record the request, write its JSON, and block on a
 * shared lock until the reader thread signals a reply or the timeout runs out. The reader thread,
 * started by startIO, parses JSON values from the subclass's input stream, logs each one and
 * decodes it against the last request. It routes it to the listener and updates the session id on
 * START_SESSION and STOP_SESSION replies. startIO must run before commands are sent, because only
 * the reader thread sets the reply flag, so without it every send waits out the full timeout.
 */
package com.elvenia.mobileapp.lib.externalcam.Diamante.connectivity;

import android.util.Log;

import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParseException;
import com.google.gson.stream.JsonReader;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants.AmbaEvent;
import com.elvenia.mobileapp.lib.externalcam.Diamante.DiamanteConstants.AmbaMsgId;
import com.elvenia.mobileapp.lib.externalcam.Diamante.Models;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

public abstract class CmdChannel {
    
    /**
     * Reply wait in milliseconds, handed to Object.wait: 0 waits with no limit, and a negative
     * value makes wait throw IllegalArgumentException, which is not caught and so escapes
     * sendRequest.
     */
    private int mRxTimeout = RX_TIMEOUT;
    private static final int RX_TIMEOUT = 10 * 1000;
    /**
     * Cleared by sendRequest before each write and set by the reader thread under mRxLock;
     * waitForReply reads it to tell a reply from a timeout.
     */
    private boolean mReplyReceived;
    /**
     * Kept apart from the object monitor held by the synchronized command methods, so the reader
     * thread can signal here while a command method holds that monitor.
     */
    private final Object mRxLock = new Object();
    protected IChannelListener mListener;
    /**
     * The reader passes this to AmbaResponse to decode each reply, so it must be assigned before
     * the request bytes are written.
     */
    private Models.AmbaReqBase mLastRequest;
    /**
     * Token placed in every request; zero or below counts as no session. It is set from a
     * successful START_SESSION reply and cleared by a STOP_SESSION reply and by reset.
     */
    private int mSessionId; 
    /**
     * Both start true in the constructor and no shown code changes them.
     */
    private boolean mCheckSessionId, mAutoStartSession; 
    private static final String TAG = "CmdChannel";
    
    public CmdChannel (IChannelListener listener) {
        mListener = listener;
        mCheckSessionId = true;
        mAutoStartSession = true;
    }
           
    public Models.AmbaReqBase getLastRequest() {
    	return mLastRequest;
    }

    protected abstract void writeToChannel(byte[] buf);
    protected abstract String readFromChannel();
    public abstract boolean disconnect();
    public abstract InputStream getInputStream();
    public abstract OutputStream getOutputStream() ;
    
    /**
     * Each call starts another reader thread over the same input stream; a thread ends when the
     * stream ends or a read or parse fails.
     */
    public void startIO() {
        Thread thread = new Thread(new QueueRunnable());  
        thread.start();
    }
    
    /**
     * Clears only the session id, so with auto-start on, the next guarded command starts a fresh
     * session; the reply flag and last request are left as they are.
     */
    public void reset() {
        mSessionId = 0;  
    }
    
    class QueueRunnable implements Runnable {

        /**
         * Listener exceptions are swallowed so one bad handler does not end the reader loop.
         */
        private void handleNotification (Models.AmbaResponse resp) {
            try {
                mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_EVENT_CMD_NOTIFICATION, resp);
            } catch (Exception e) {
                @SuppressWarnings("unused")
                String err = e.getMessage();
            }
        }
        
        /**
         * An INVALID_SESSION reply is forwarded without touching mSessionId, even for
         * START_SESSION or STOP_SESSION. Runtime failures, such as a failed cast below, are logged
         * so the loop goes on and the waiting sender is still released.
         */
        private void handleResponse (Models.AmbaResponse resp) {

            try {                    	
                switch (resp.resp.rval) {
                    case INVALID_SESSION:
                        mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_EVENT_CMD_RESP, resp);                    	
                        break;
                      default: // send the command response to the handler
                          switch (resp.resp.msgId) {
                              case START_SESSION:
                            	  // A START_SESSION reply must decode as an int-param response
                            	  // whose param is the new session id; the id is stored only when
                            	  // rval is OK.
                            	  Models.AmbaRespIntParam r  = (Models.AmbaRespIntParam)resp.resp;
                                  if (r.rval.isOK()) {
                                      mSessionId = r.param;
                                  }
                                  mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_EVENT_CMD_RESP, resp);    
                                  break;
                              case STOP_SESSION :
                                  // The old id is passed before it is cleared so the listener can
                                  // tell which session ended; it is cleared for any rval other
                                  // than INVALID_SESSION.
                                  mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_EVENT_CMD_RESP, resp, mSessionId);    
                                  mSessionId = 0;
                                  break;
                              default:
                                  mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_EVENT_CMD_RESP, resp);
                                  break;
                          }
                        break;
                }
            } catch (RuntimeException e) {
                Log.e(TAG, "Response handling error", e);
            }
            
        }
        
        @Override
        public void run() {
            try {
                boolean done = false;
                com.google.gson.JsonParser parser = new com.google.gson.JsonParser();
			    // Each parse call below takes one JSON value from this reader, so messages sent
			    // back to back on the stream are handled one per loop pass.
			    JsonReader reader = new JsonReader(new InputStreamReader(getInputStream(), "UTF-8"));
                while (!done ) {                    
                 JsonElement je = parser.parse(reader);
                 // at the end of a stream that never carried a value the parser returns JsonNull
                 if (je == null || je.isJsonNull())
                	 done = true;
                 else{
                 String json = je.toString(); 
                 try {
                     // A failing log listener must not stop the message from being decoded and
                     // routed.
                     addLog(json); // log response in view
                 } catch (RuntimeException e) {
                     Log.e(TAG, "Log listener error", e);
                 }
                 Models.AmbaResponse resp;
                 try {
                     // The message is decoded against whatever request was written most recently.
                     resp = new Models.AmbaResponse(je, mLastRequest);
                 } catch (RuntimeException e) {
                     Log.e(TAG, "Undecodable message", e);
                     // A skipped message never sets the reply flag, so a sender waiting on it runs
                     // into the timeout.
                     continue;
                 }
                 // Notifications and QUERY_SESSION_HOLDER messages do not release a waiting
                 // sender; any other message counts as the reply to the outstanding request.
                 if (resp.resp.msgId  == AmbaMsgId.NOTIFICATION) {
                     handleNotification( resp);                    	
                 } else 
                	 if (resp.resp.msgId  == AmbaMsgId.QUERY_SESSION_HOLDER) {
                     // ignored                    	
                 } else {
                     // The reply is handled before the sender is released, so a session id it
                     // carries is stored before sendRequest returns. The flag is set before the
                     // notify so that waitForReply sees the reply once it wakes.
                     handleResponse(resp);
                     synchronized (mRxLock) {
                        mReplyReceived = true;
                        mRxLock.notify();  // for send command                    	 
                     }
                 }
                }
              }
            } catch (JsonIOException e ) {
                // Raised when the underlying stream read fails, which ends the reader thread.
                String err = "Command Handler exiting : " + 
                        e.getMessage() + "\nStack trace: " + 
                        Log. getStackTraceString(e);
                Log.e(TAG, err);
            } catch (Exception e) {
                Log.e(TAG, "Command handler error", e);
            }
            
        }
    }
    
    /**
     * Outgoing request JSON and incoming messages both reach the listener through this LOG event.
     */
    private void addLog(String s ){
        mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_EVENT_LOG, s);  
    }
    
    private boolean checkSessionID() {
    	boolean result = false;
    	// This returns true when checks are off or the id is positive. With auto-start on, it
    	// sends START_SESSION and returns true only if a session id was then stored. With auto-start
    	// off, nothing is sent and the listener gets INVALID_TOKEN.
    	if ( mCheckSessionId && mSessionId <= 0) {    		
    		if (!mAutoStartSession) {
    			mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_ERROR_INVALID_TOKEN, 0);
    		} else {
    			startSession();            		    			
    			// Example: with mSessionId 0, START_SESSION goes out with id 0; if the reply has
    			// an OK rval and param 5, handleResponse stores 5 before notifying, so this reads
    			// 5 and returns true.
    			result = mSessionId > 0;
    		}
    	} else {
    		result = true;
    	}
    		
    	
    	return result;
    }
    
    /**
     * Returns true only when the reply flag is set. On timeout the listener gets TIMEOUT and false
     * is returned. An interrupt returns false with no event, and catching the exception clears the
     * thread's interrupt status.
     */
    private boolean waitForReply() {
        boolean result = false;
        try {
            synchronized(mRxLock) {
                if (!mReplyReceived) mRxLock.wait(mRxTimeout); // a quick reply may already have been notified
            }      
            // Read after leaving the lock; the reader sets it inside the lock before notifying.
            if (!mReplyReceived) {
                mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_ERROR_TIMEOUT, 0);
            } else {
                result = true;
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Takes effect on the next wait; a wait already in progress keeps its old limit.
     */
    public void setCommandRxTimeout (int msecTimeout) {
        mRxTimeout = msecTimeout;    		
    }
    

    /**
     * Not synchronized itself, but the public commands that call it hold the object's monitor, so
     * only one request at a time is outstanding through them. The result says only that a reply
     * arrived, not that its rval was OK.
     */
    public boolean sendRequest(Models.AmbaReqBase req) {
        String reqStr = req.toJson();
        addLog(reqStr);
        StringBuilder sb = new StringBuilder();
        sb.append("Command: ").append(req.msgId.toString()).append(" json = ").append(reqStr);
        // The last request and the cleared flag are set before the write so a fast reply is
        // decoded against this request and its signal is not wiped out afterwards.
        mLastRequest = req;
        mReplyReceived = false;
        writeToChannel(reqStr.getBytes());
        return waitForReply();
    }
         
    public synchronized boolean startSession() {
    	// Uses id 0 because no session exists yet. It can run from checkSessionID inside another
    	// synchronized command because Java monitors are reentrant.
    	return sendRequest(new Models.AmbaReqBase(0, AmbaMsgId.START_SESSION)); 
    }
    
    public synchronized boolean standBy() {
        // With &&, no request is sent when the check fails, and mSessionId is read only after the
        // check, so an id that the check has just started is the one used.
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.POWER_MANAGE, "cam_stb"));
    }
    
    public synchronized boolean setClntInfo(String type, String param) {
        return checkSessionID() && sendRequest(new Models.AmbaReqTypeParam(mSessionId, AmbaMsgId.SET_CLINT_INFO, type, param));
    }
    
    
    public synchronized boolean stopSession() {
        // Sends the current id without a check, so it can go out with 0.
        return sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.STOP_SESSION)); 
    }
    
    public synchronized boolean getSettingOptions(String setting) {
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.GET_OPTIONS, setting));
    }
    
    public synchronized boolean getAllSettings() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.GET_ALL));
    }
     
    public synchronized boolean getSetting(String setting) {
        return checkSessionID() && sendRequest(new Models.AmbaReqType(mSessionId, AmbaMsgId.GET_SETTING, setting));    	
    }
     
    public synchronized boolean getAppStatus() {            
        // Re-enters the monitor through getSetting, which does the session check.
        return getSetting(DiamanteConstants.SETTING_TYPE_APP_STATUS);
    }
    
    public synchronized boolean getVideoPreRecStatus() {            
        return getSetting(DiamanteConstants.SETTING_TYPE_VIDEO_PRE_RECORD);
    }
    
    public synchronized boolean setSetting(String setting, String value) {
        return checkSessionID() && sendRequest(new Models.AmbaReqTypeParam(mSessionId, AmbaMsgId.SET_SETTING, setting, value));
    }
    
    public synchronized boolean setBitRate(int bitRate) {
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.SET_BITRATE, String.valueOf(bitRate)));
    }
    
    public synchronized boolean setVideoResolution(String res) {            
        return setSetting(DiamanteConstants.SETTING_TYPE_VIDEO_RESOLUTION, res);
    }
    
    public synchronized boolean setVideoQuality(String quality) {            
        return setSetting(DiamanteConstants.SETTING_TYPE_VIDEO_QUALITY, quality);
    }
 
    public synchronized boolean burnFW(String path) {
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.BURN_FW, path));
    }
    
   /**
    *  Signals the start of a listing to the listener, then sends the list command.
    *  @param path  directory to list
    *  @return    true if session exists and command is sent
    */
    public synchronized boolean listDir(String path) {   
        boolean result = false;
    	if (checkSessionID() ) {
            mListener.onChannelEvent(AmbaEvent.CMD_CHANNEL_EVENT_START_LS, 0);
            // The START_LS event above fires before the send, even if the send then times out. The
            // path gets " -D -S" appended, so "/tmp/SD0" is sent as "/tmp/SD0 -D -S".
            result = sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.LS, path + " -D -S"));                    
        }
    	return result;
    }
    
    public synchronized boolean deleteFile(String path) {
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.DEL, path));
    }
    
    public synchronized boolean getThumb(String path, String sizeOpts) {
        // The size options go in the type slot and the path in the param slot, in the opposite
        // order to this method's parameters.
        return checkSessionID() && sendRequest(new Models.AmbaReqTypeParam(mSessionId, AmbaMsgId.GET_THUMB, sizeOpts, path));
    }
    
    public synchronized boolean getFile(String path) {
        return checkSessionID() && sendRequest(new Models.AmbaReqGetFile(mSessionId, AmbaMsgId.GET_FILE, path, 0, 0));
    }
   
    public synchronized boolean getInfo(String path) {
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.GET_MEDIAINFO, path));
    }
    
    
    public synchronized boolean setMediaAttribute(String path, int attr) {
        // The attribute goes in the int slot ahead of the path.
        return checkSessionID() && sendRequest(new Models.AmbaReqIntTypeParam(mSessionId, AmbaMsgId.SET_ATTRIBUTE, attr, path));
    }
    
    
    public synchronized boolean putFile(String path, String md5, long filesize) {
        return checkSessionID() && sendRequest(new Models.AmbaReqPutFile(mSessionId, AmbaMsgId.PUT_FILE, path, 0, filesize, md5));
    }
      
    public synchronized boolean resetViewfinder() {
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.RESETVF, "none_force"));
    }
 
    public synchronized boolean stopViewfinder() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.STOP_VF));
    }
    
    public synchronized boolean takePhoto() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.TAKE_PHOTO));
    }
    
    public synchronized boolean stopPhoto() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.STOP_PHOTO));
    }
    
    public synchronized boolean startRecord() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.RECORD_START));
    }
    
    public synchronized boolean stopRecord() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.RECORD_STOP));
    }
    
    public synchronized boolean getRecordTime() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.RECORD_TIME));
    }
    
    public synchronized boolean forceSplit() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.FORCE_SPLIT));
    }
        
    public synchronized boolean getNumFiles(String pathFilter) {
        return checkSessionID() && sendRequest(new Models.AmbaReqType(mSessionId, AmbaMsgId.GET_NUM_FILES, pathFilter));
    }
             
    public synchronized boolean getSpace(String storage) {
    	return checkSessionID() && sendRequest(new Models.AmbaReqType(mSessionId, AmbaMsgId.GET_SPACE, storage));
    }
    
    public synchronized boolean getDevInfo() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.GET_DEVINFO));
    }
    
    public synchronized boolean cancelGetFile(String path) {
        // The get and put cancels both use CANCLE_XFER; this one sends only the path, while
        // cancelPutFile also sends the size.
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.CANCLE_XFER, path));
    }
    
    public synchronized boolean cancelPutFile(String path, int size) {
        return checkSessionID() && sendRequest(new Models.AmbaReqCancelPutFile(mSessionId, AmbaMsgId.CANCLE_XFER, path, size));
    }
    
    public synchronized boolean formatSD(String storage) {
        return checkSessionID() && sendRequest(new Models.AmbaReqParam(mSessionId, AmbaMsgId.FORMAT_SD, storage));
    }
    
    public synchronized boolean getBatteryLevel() {
        return checkSessionID() && sendRequest(new Models.AmbaReqBase(mSessionId, AmbaMsgId.BATTERY_LEVEL));
    }
    
    public synchronized boolean setZoom(String method, int param) {
        // Both zoom methods use the ZOOM id; this one sends a method name and an int value, while
        // getZoomInfo sends only a type.
        return checkSessionID() && sendRequest(new Models.AmbaReqTypeIntParam(mSessionId, AmbaMsgId.ZOOM, method, param));
    }
    
    public synchronized boolean getZoomInfo(String param) {
        return checkSessionID() && sendRequest(new Models.AmbaReqType(mSessionId, AmbaMsgId.ZOOM, param));
    }
    
    
}
