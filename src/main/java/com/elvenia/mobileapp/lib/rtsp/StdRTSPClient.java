package com.elvenia.mobileapp.lib.rtsp;

import android.os.AsyncTask;
import android.util.Log;

import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * The StdRTSPClient class implements all tasks of connecting to the RTSP server and 
 * performing RTSP transactions.
 * 
 * The client connects to the server when the Connect() method is called, and disconnects when 
 * the Disconnect() method is called. Outbound requests and responses are queued and sent by a 
 * writer thread; inbound data is read into a ring buffer by a reader thread and parsed into 
 * RTSP messages that are dispatched to the observer.
 *
 */
public class StdRTSPClient
{
	
	// Thread to read data from RTSP socket and forward it to the message parser
	private class RTSPReader extends Thread {

		private StdRTSPClient _Owner;
		private int _BufferedBytes;
		private int _State;
		private byte[] _ProcessBuffer; 

	    public RTSPReader(StdRTSPClient aOwner) {
	    	this._Owner = aOwner;
	    	this._BufferedBytes = 0;
	    	this._ProcessBuffer = new byte[RECEIVE_BUFFER_SIZE];
	    	this._State = 0;
	      
	    	setName("stdRTSPClient : RTSPReader");
	    }
	    
	    public void StopRTSPReader() {
	    	this._State = 0;
	    }
	    
	    public void setState(int state) {
	    	this._State = state;
	    }

	    public synchronized void run() {
	    	int bytesToRead;
	    	
		    try {
		    	while (this._State == 1) {
	    			// do not overwrite data that has not been processed yet
	    			if (m_iReceiveBufIdx < m_iReadIdx) {
	    				// The write index stops two bytes short of the read index so it never
	    				// lands on it; equal indices would read as an empty buffer and unparsed
	    				// data would be overwritten.
	    				bytesToRead = m_iReadIdx - m_iReceiveBufIdx - 2;
	    			} else {
	    				bytesToRead = RECEIVE_BUFFER_SIZE - m_iReceiveBufIdx;
	    				if (bytesToRead == 0) {
	    					// The write index has reached the end of the buffer, so it wraps to 0
	    					// and may then fill up to two bytes before the read index.
	    					m_iReceiveBufIdx = 0;
	    					bytesToRead = m_iReadIdx - m_iReceiveBufIdx - 2;
	    				}
	    			}
	    			
	    			m_iReceiveBufIdx %= RECEIVE_BUFFER_SIZE;
	    			
	    			if (bytesToRead < 4) {
	    				// the receive buffer is (nearly) full
	    			}
	    			
	    			this._BufferedBytes = m_InputStream.read(this._ProcessBuffer, m_iReceiveBufIdx, bytesToRead);
	    			if (this._BufferedBytes == -1) {
	    				// end of stream: the connection was closed
	    				this._State = 0;
	    				
	    				// disconnected
	    				Disconnect();
	    			    return;
	    			}
	    			
	    			m_iReceiveBufIdx = (m_iReceiveBufIdx + this._BufferedBytes);
	    			if (this._BufferedBytes > 0) {
	    				// The parser uses the ring indices rather than the count passed here. The
	    				// write index must already be advanced before this call.
	    				this._Owner.receiveData(this._ProcessBuffer, this._BufferedBytes);
	    				m_iBytesReceived += this._BufferedBytes;
	    			} else {
	    				Log.d(LOG_TAG, "dont process data " + this._BufferedBytes + "  writeIdx " + m_iReceiveBufIdx);
	    			}
		    		
		    		// The reader sleeps 30 ms between reads. An interrupt from Disconnect throws
		    		// InterruptedException here and ends the thread.
		    		sleep(30);
		    	}
		    } catch (IOException e) {
		    	// Disconnect sets the state to 0 before closing the socket. The IOException raised
		    	// by that close is therefore not reported as a socket error.
		    	if (this._State == 1) {
		    		Log.d(LOG_TAG, "Exception in read thread " + e.getMessage() + "\nStack trace: " + Log.getStackTraceString(e));
		    		OnSocketError(-3);
		    	}
		    	this._State = 0;
		    } catch (InterruptedException e) {
		    	
		    }
	    }

	    
	  }

	 // Thread to send data from the outboundQueue of buffers out to the server
     private class RTSPWriter extends Thread {
	    	
    	private StdRTSPClient _Owner;
		private int _State;
    	
        public RTSPWriter(StdRTSPClient aOwner) {
        	this._Owner = aOwner;
        	this._State = 0;
        	
        	// change the thread name to define this different than a "regular" thread.
        	setName("stdRTSPClient : RTSPWriter");
	    }
        
        public void StopRTSPWriter() {
	    	this._State = 0;
	    }

        public void setState(int state) {
	    	this._State = state;
	    }
        
        /**
         * notify() must be called while holding this thread's monitor, which is why this method is
         * synchronized.
         */
        public synchronized void RequestReadyToSend() {
        	notify();
        }

        public synchronized void run() {
        	while(true) {
        		// Disconnect sets the state to 0 and then interrupts. The interrupt breaks wait()
        		// and this check ends the loop.
        		if (this._State != 1) {
        			break;
        		}
        		
	        	while (m_OutboundMessages.size() > 0) {
	        		RTSPMessage element = m_OutboundMessages.firstElement();
	        		byte[] Data = null;
	        		
	        		if (element instanceof RTSPRequest) {
	        			RTSPRequest ri = (RTSPRequest) element;
	        			Data = ri.format();
	        		}else if (element instanceof RTSPResponse) {
	        			RTSPResponse ro = (RTSPResponse) element;
	        			Data = ro.format();
	        		}
	        			
	        		// Returning here ends the writer thread, and unsent messages stay queued.
	        		if (Data == null || m_OutputStream == null) {
	        			// Out stream may have been invalidated if the connection dropped.
	        			// Get out now..
	        			return;
	        		}
	        			
	        		try {
	        			m_OutputStream.write(Data);
	        			// keep track of the stats
	        			m_iBytesSent += Data.length;
	        			m_OutputStream.flush();
	        		} catch (Exception e) {
	                    OnSocketError(-3);
	                    return;
	                }
	
	        		// A message is removed only after a successful write, so the queue head stays
	        		// in place until it has been sent.
	        		m_OutboundMessages.remove(element);
	        	}
    			try {
    				// wait() releases the monitor that RequestReadyToSend needs. A notify while a
    				// message is being written blocks until the writer waits again, so each
    				// wake-up sends every message queued by then.
    				wait();
    			} catch (Exception ex) {
    			}
           }
        }
	}
     
	private static final String LOG_TAG = StdRTSPClient.class.getName();

    ArrayList<AsyncTask>  m_AsyncTaskList = new ArrayList<AsyncTask>();
   
   private final static int RECEIVE_BUFFER_SIZE = 60 * 1024;
   private static final int REQUEST_TIMEOUT_CHECK = 5000;

   private int m_iState                     = 0;
   private int m_iPort                      = 6116;
   private String m_sServerAddress          = "";
   private long m_iBytesSent                = 0;
   private long m_iBytesReceived            = 0;
   private int m_iRTSPReqSequence           = 0;
   private int m_iReadIdx 					= 0;
   private int m_iReceiveBufIdx 			= 0;
   private Socket m_Socket					= null;
   private InputStream m_InputStream 		= null;
   private OutputStream m_OutputStream      = null;
   private RTSPWriter m_RtspWriter			= null;
   private RTSPReader m_RtspReader			= null;
   private RTSPClientObserver m_Observer    = null;
   private Timer m_RequestTimeOutTimer      = null;
   private Vector<RTSPMessage> m_OutboundMessages = null;
   private HashMap<Integer, RTSPRequest> m_PendingRequests = new HashMap<Integer, RTSPRequest>();
   
   /**
    * Creates an instance of the StdRTSPClient class for the given server address and port.
	* 
	* After the class is constructed, the Connect() and Disconnect() methods are used to 
	* control the lifetime of the actual socket connection.
	* 
	* @param aObserver Observer notified of state changes, connection results and responses.
	* @param aAddress Address of the server to connect to.
	* @param aPort Port number of the server to connect to.
	*/
   public StdRTSPClient(RTSPClientObserver aObserver, String aAddress, int aPort)
   {
      m_Observer = aObserver;
      m_sServerAddress = aAddress;
      m_iPort = aPort;
      // disconnected
      SetState(500);
      m_RequestTimeOutTimer = new Timer();
   }

   /**
    * Returns the current state of this RTSP client.
    * 
    * @return Current state of this RTSP client (e.g. Connected, Disconnected, etc).
    */
   public int State()
   {
      return m_iState;
   }

	/**
	* Returns the total number of bytes sent in RTSP messages to the server since this 
	* RTSP client connected.
	* 
	* @return number of bytes sent to the server
	*/
	public long BytesSent()
	{
	   return m_iBytesSent;
	}

	/**
	* Returns the total number of bytes received from the server.
	* 
	* @return number of bytes received from the server
	*/
	public long BytesReceived()
	{
	   return m_iBytesReceived;
	}

   private void SetState(int aState)
   {
      m_iState = aState;
      // The observer is called on whichever thread changes the state: the caller, an AsyncTask
      // thread or the reader. It must be non-null, since the constructor already calls it.
      m_Observer.StateChanged(this);
   }

   
   public void OnSocketError(int aError)
   {
	   // The error is reported first. Disconnect then passes the state through 504 to 500, and it
	   // is set to 500 once more here.
	   m_Observer.ConnectionComplete(aError);
	   Disconnect();
	   SetState(500);
   }
   
   /**
    * Sends an RTSP request and increments the request sequence identifier.
    * 
    * @param aRequest the RTSP request to send
    */
   public synchronized void SendRequest(RTSPRequest aRequest)
   {
      // Increment the sequence identifier
      m_iRTSPReqSequence++;
      
      // Set the sequence number on the request.
      aRequest.setSequence(m_iRTSPReqSequence);
      
      // Add the header for User-Agent
      if(!aRequest.hasHeader("User-Agent")) {
    	  aRequest.setHeader("User-Agent", "mViewEncoder/5.0.0");
      }

      sendRequest(aRequest);
   }

   // Sends the request from an async task
   public void SendRequest(RTSPRequest aRequest, String aExtension)
   {
      // Increment the sequence identifier
      m_iRTSPReqSequence++;

      // Set the sequence number on the request.
      aRequest.setSequence(m_iRTSPReqSequence);

      Log.d(LOG_TAG, "SendRequest" + aRequest.Method() + " with Extension " + aExtension);
      String uri = aRequest.URI();
      if(aExtension != null) {
    	  uri += "/" + aExtension;
      }
      
      // Add the header for User-Agent
      if(!aRequest.hasHeader("User-Agent")) {
    	  aRequest.setHeader("User-Agent", "mViewEncoder/5.0.0 (Android)");
      }

      // The sequence is assigned on the calling thread, while queuing happens later on the async
      // task thread.
      addAsyncTask(new SendRequestAsyncTask().execute(aRequest));
   }


   private void sendRequest(RTSPRequest aRequest)
   {
		// Requests made before a connection has completed are dropped, because the queue does not
		// exist until then.
		if(m_OutboundMessages != null) {
			m_OutboundMessages.add(aRequest);
			// The pending entry is keyed by sequence number so the response with the same sequence
			// can find it. findMatchingRequest removes it, so each request is matched only once.
			synchronized (m_PendingRequests) {
				m_PendingRequests.put(new Integer(aRequest.Sequence()), aRequest);
			}
			m_RtspWriter.RequestReadyToSend();
			scheduleRequestTimeoutCheckTask(aRequest.Sequence());
		}
   }


   /**
    * Queues an RTSP message and DOES NOT increment the request sequence identifier.
    * 
    * @param aMsg The message to be sent
    */
   public void SendRequest(RTSPMessage aMsg)
   {
	   // Add the message to the outbound queue. It will be sent by the writer thread
	   // the next time that thread is woken up.
	   m_OutboundMessages.add(aMsg);
   }

   /**
    * This API is used to send a response to an incoming request from the server. The 
    * response is placed in the send queue, and the writer thread is notified that it is 
    * time to try to send the response.
    * 
    * @param aResponse
    */
   public void SendResponse(RTSPResponse aResponse)
   {
	   m_OutboundMessages.add(aResponse);
	   m_RtspWriter.RequestReadyToSend();
   }
   
   /**
    * Schedules a task to check if the matching response of 
    * the given request has been received, removes the request from
    * the pending requests if not.
    * 
    * @param requestSequenceNumber  Sequence number of the request to be checked.
    */
   private synchronized void scheduleRequestTimeoutCheckTask(int requestSequenceNumber) {
	   if(m_RequestTimeOutTimer != null) {
		   m_RequestTimeOutTimer.schedule(new TimerTask() {
			   public void run() {
				   requestTimeoutCheckout(requestSequenceNumber);
			   }

		   }, REQUEST_TIMEOUT_CHECK);
	   }
   }
   
   /**
    * Checks if the matching response of a given sequence 
    * number has been received, removes the request from 
    * the pending requests and notifies the observer if not.
    * 
    * @param requestSequenceNumber  The  sequence number of the request to be checked
    */
   private void requestTimeoutCheckout(int requestSequenceNumber) {
	   // This runs on the Timer thread. If the response already arrived, the entry is gone and
	   // nothing is reported. If the timeout wins, a late response is logged as unmatched.
	   RTSPRequest request = findMatchingRequest(requestSequenceNumber);
	   if(request != null) {
		   m_Observer.requestTimeOut(request);
	   }
   }

   /**
    * Signals the RTSP writer thread that data is ready to be sent.
    */
   public void RTPPacketsReady() {
	   m_RtspWriter.RequestReadyToSend();
   }

   private void addAsyncTask(AsyncTask task) {
	   synchronized (m_AsyncTaskList) {
		   m_AsyncTaskList.add(task);
	   }
   }

   private boolean removeAsyncTask(AsyncTask task) {
	   synchronized (m_AsyncTaskList) {
		   return m_AsyncTaskList.remove(task);
	   }
   }
   
   private void setupReadWriteThread() {
	    m_RtspWriter = new RTSPWriter(this);
        m_RtspWriter.setPriority(Thread.NORM_PRIORITY);

        m_RtspReader = new RTSPReader(this);
        m_RtspReader.setPriority(Thread.NORM_PRIORITY);

        // The state is set to 1 before start(); otherwise both run loops exit on their first
        // check.
        m_RtspReader.setState(1);
        m_RtspReader.start();
        m_RtspWriter.setState(1);
        m_RtspWriter.start();
   }
   
   /**
    * Establishes a connect to the server identified in the constructor for this class.
    */
   public void Connect()
   {
	   // The thread pool executor lets the connect run alongside other tasks instead of waiting
	   // behind them on the serial executor.
	   addAsyncTask(new ConnectAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR));
   }

   /**
    * Disconnects from the server.
    * 
    * @return true
    */
   public boolean Disconnect() {
	   // Dismiss any async tasks that are still active.
	   synchronized (m_AsyncTaskList) {
	   for(AsyncTask task : m_AsyncTaskList) {
		   task.cancel(true);
	   }
	   m_AsyncTaskList.clear();
	   }

	   // under the lock that scheduling takes, so a request sent meanwhile sees the Timer or null
	   synchronized (this) {
	   if(m_RequestTimeOutTimer != null) {
		   // A cancelled Timer cannot be reused, and it is set to null. After this, no request
		   // timeouts are scheduled for the lifetime of this object.
		   m_RequestTimeOutTimer.cancel();
		   m_RequestTimeOutTimer = null;
	   }
	   }
	  
	   // disconnecting
	   SetState(504);

       if(m_RtspReader != null) {
            m_RtspReader.StopRTSPReader();
            m_RtspReader.interrupt();
       }

       if (m_RtspWriter != null) {
            m_RtspWriter.StopRTSPWriter();
            m_RtspWriter.interrupt();
       }

       // Input is shut down after the reader was told to stop, which unblocks its pending read.
       try {
           if(m_Socket != null){
		   		m_Socket.shutdownInput();
		   		m_InputStream = null;
		   		m_Socket.shutdownOutput();
		   		m_OutputStream = null;
		   		m_Socket.close();
		   		m_Socket = null;
           }
           SetState(500);
       } catch (Exception e) {
           SetState(500);
       }

       return true;
   }
   
   public void receiveData(byte[] b, int len) {
	    // read until no data
		if(m_iReadIdx > m_iReceiveBufIdx) {
	
			// skip \r\n separators, wrapping around the ring buffer
			while(b[m_iReadIdx % RECEIVE_BUFFER_SIZE] == 0x0d &&
				  b[(m_iReadIdx+1) % RECEIVE_BUFFER_SIZE] == 0x0a) {
	
				m_iReadIdx += 2;
				m_iReadIdx %= RECEIVE_BUFFER_SIZE;
			}
			
			// Wrapped case (read head after write head): at most one message is parsed here, and
			// the call returns when none is complete.
			if(!ReadMessageHeader(b, m_iReceiveBufIdx)) {
				//done..
				return;
			}
		}
		
		// Unwrapped case: CRLF pairs between messages are skipped without wrapping, bounded by the
		// write index.
		while(m_iReadIdx + 1 < m_iReceiveBufIdx &&
	    	b[m_iReadIdx] == 0x0d &&
	    	b[m_iReadIdx+1] == 0x0a ) {
	
				// skip \r\n separators
					m_iReadIdx += 2;
		}
		
		
		// Consecutive messages are parsed until fewer than five unparsed bytes remain or a message
		// is incomplete.
		while(m_iReadIdx < m_iReceiveBufIdx - 4 &&
	    		ReadMessageHeader(b, m_iReceiveBufIdx)) {
	    	
	    }
	}
   
   public boolean ReadMessageHeader(byte[] b, int len) {
		int msg_len = -1;
		boolean ret = false;
	
		int idx = m_iReadIdx;
		
		// read until double end-of-line, wrapping around the ring buffer
		while(idx + 3 < (m_iReceiveBufIdx) || 
			  m_iReadIdx > m_iReceiveBufIdx && (idx + 3 < (m_iReceiveBufIdx + RECEIVE_BUFFER_SIZE))) {
			if(b[idx % RECEIVE_BUFFER_SIZE] == 0x0d &&
					b[(idx+1) % RECEIVE_BUFFER_SIZE] == 0x0a &&
					b[(idx+2) % RECEIVE_BUFFER_SIZE]  == 0x0d &&
					b[(idx+3) % RECEIVE_BUFFER_SIZE]  == 0x0a ) {
				
				// Length runs from the read head through the blank line, terminator included: with
				// the read head at 10 and the terminator starting at 40, msg_len is 34.
				msg_len = (idx + 4) - m_iReadIdx;
				break;
			}
			
			idx ++;
		}
	
		if(msg_len != -1) {
			
			// start of the message
			idx = m_iReadIdx;
	
			RTSPMessage message = null;
		
	    	if (m_iReadIdx > m_iReceiveBufIdx) {
		    	// The header crosses the end of the buffer. With size 61440, the read head at
		    	// 61430 and msg_len 12, the first 10 bytes come from the tail and the last 2 from
		    	// index 0, leaving idx at 2.
		    	if ((m_iReadIdx + msg_len) > RECEIVE_BUFFER_SIZE) {
		    		byte[] msg_byte = new byte[msg_len];
		    		
		    		int first_part_len = RECEIVE_BUFFER_SIZE - m_iReadIdx;
		    		
		    		// copy into the buffer on two copys
		    		System.arraycopy(b, idx, msg_byte, 0, first_part_len);
		    		System.arraycopy(b, 0, msg_byte, first_part_len, msg_len - first_part_len);
	
					message = RTSPMessage.parse(msg_byte, 0, msg_len);
					// idx becomes the position just after the header in the wrapped part at the
					// buffer start.
					idx = msg_len - first_part_len;
					
		    	} else {
	
					message = RTSPMessage.parse(b, m_iReadIdx, msg_len);
					idx += msg_len;
					
		    	}
	    	} else {
	    		
				message = RTSPMessage.parse(b, m_iReadIdx, msg_len);
				idx += msg_len;
	    	}
	
			if(message != null) {
				
				// read the bodyContent
				if(message.contentLength() > 0) {
					
					// number of received bytes between the end of the header and the write position
					int availableBytes = (idx <= m_iReceiveBufIdx) ?
							m_iReceiveBufIdx - idx :
							RECEIVE_BUFFER_SIZE - idx + m_iReceiveBufIdx;
					
					// The body is not fully received yet. Resetting idx to the read head means
					// nothing is consumed, and the whole header is parsed again on the next call.
					if (message.contentLength() > availableBytes) {
						// if we dont have this data yet.. jump out for now..
						idx = m_iReadIdx;
					} else if (m_iReadIdx > m_iReceiveBufIdx) {
	
				    	if ((message.contentLength() + idx) > RECEIVE_BUFFER_SIZE) {
							int first_part_len = RECEIVE_BUFFER_SIZE - idx;
							
							message.setBody(b, idx, 0, first_part_len);
							message.setBody(b, 0, first_part_len, message.contentLength() - first_part_len);
	
							// This wraps idx back into the buffer after a body that crossed the
							// end.
							idx = (message.contentLength() + idx) % RECEIVE_BUFFER_SIZE;;
							
				    	} else {
	
				    		message.setBody(b, idx, 0, message.contentLength());
							idx += message.contentLength();
				    	}
			    	} else {
	
				    	// if we dont have this data yet.. jump out for now..
				    	if ((message.contentLength() + idx) > m_iReceiveBufIdx) {
				    		idx = m_iReadIdx;
				    	} else {
				    		message.setBody(b, idx, 0, message.contentLength());
							idx += message.contentLength();
				    	}
			    	}
				}
	
				// A message is dispatched only when the read head moved, so a header whose body is
				// still incomplete is neither dispatched nor skipped.
				if(idx != m_iReadIdx){
	
					// Fire and forget so spin off an Async task to dispatch the message.
					addAsyncTask(new DispatchInboundMessageAsyncTask().execute(message));
	    			
	    			ret = true;	    			
				}
				
				// Move the head forward
				m_iReadIdx = idx;
			}
		}
	
		return ret;
	}
   
    /**
     * Retrieves and removes the pending request with the given sequence number.
     * 
     * @param requestSequenceNumber  Sequence number of the request for which the matching response is under question
     */
	private RTSPRequest findMatchingRequest(int requestSequenceNumber) {
    	// Look up the request that was sent out with the same sequence ID
        Integer Key = new Integer(requestSequenceNumber);

        synchronized (m_PendingRequests) {
        RTSPRequest request = m_PendingRequests.get(Key);
        m_PendingRequests.remove(Key);

        return request;
        }
    }

	/**
	 * Retrieves and removes the request for which the given response was received.
	 * 
	 * @param aResponse  The response in question
	 * @return RTSPRequest  The request which was in turn responded to by the given response.
	 */
	private RTSPRequest findMatchingRequest(RTSPResponse aResponse) {
		return findMatchingRequest(aResponse.Sequence());
	}

	/**
	 * Async Task class for dispatching an incoming RTSPMessage, which is fired and forgotten.
	 * No return value.
	 * 
	 * Input Param: The Inbound Message
	 * Progress Param: n/a
	 * Return value: n/a
	 * 
	 * Note: When this Async task completes the task removes itself 
		 	 from ArrayList<AsyncTask> m_AsyncTaskList;  Please make sure if you modify
		 	 this class that this is preserved.
	 *
	 */
	private class DispatchInboundMessageAsyncTask extends AsyncTaskSafe<RTSPMessage, Void, Void> {

		@Override
		protected void onPostExecuteSafe(Void aVoid) {
			// Remove yourself from the list when this completes.
		    if(!removeAsyncTask(this)) {
			    Log.wtf(LOG_TAG, "DispatchInboundMessageAsyncTask was not in the asyncList upon onPostExecute; this shouldnever happen" );
		    }
		}


		@Override
		protected Void doInBackgroundSafe(RTSPMessage... messages) {

			RTSPMessage message = messages[0];

			if(message instanceof RTSPResponse) {
   
				RTSPResponse response = (RTSPResponse)message;
				
				// Find the request that was sent out with the same sequence ID; if it is
				// not found the response can not be handled.
			    RTSPRequest req = findMatchingRequest(response);

			    if (req == null) {
			        Log.e(LOG_TAG, "cant find request for response " + response.Format());
			    } else {
			        Log.d(LOG_TAG, "response " + response.statusCode() + " content " + response.toString());
			        // This runs on a background thread, so the observer is called off the main
			        // thread.
			        m_Observer.RequestComplete(req, response);
			    }
			} else {
			    Log.e(LOG_TAG, "this isn't a response");
			}

			return null;
		}
		
	}

	private class ConnectAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {

		@Override
		protected void onPostExecuteSafe(Boolean result) {
   
			// Remove yourself from the list when this completes.
			if(!removeAsyncTask(this)) {
				Log.wtf(LOG_TAG, "ConnectAsyncTask was not in the asyncList upon onPostExecute; this shouldnever happen" );
				return;
			}
   
			Log.d(LOG_TAG, "after connection " + result);

			if (result) {
				// open the in/out streams
				try {
					m_InputStream = m_Socket.getInputStream();
					m_OutputStream = m_Socket.getOutputStream();
				} catch (IOException e) {

					e.printStackTrace();
					OnSocketError(-1);
					return;
   
				}
				// streams are open
				SetState(503);
   
				// Initialize the out buffer then create new threads for reading/writing
				m_OutboundMessages = new Vector<RTSPMessage>(50);
				setupReadWriteThread();
				m_Observer.ConnectionComplete(0);
			} else {
				OnSocketError(-1);
			}
   
		}

		@Override
		protected Boolean doInBackgroundSafe(Void... voids) {
			boolean result = false;
			// try to establish a socket connection to the server associated with this connection
			try {
				Log.d(LOG_TAG, "Opening the Socket Connection " + m_sServerAddress + " port " + m_iPort);

				// connecting
				SetState(501);
				// Only the sent counter is reset on connect; the received total keeps
				// accumulating.
				m_iBytesSent = 0;
   
				m_Socket = new Socket();
   
				if (m_Socket == null)
					return result;

				// Detect loss of connection on client side using the socket's keep-alive feature
				m_Socket.connect(new InetSocketAddress(m_sServerAddress, m_iPort), 5000);
				m_Socket.setKeepAlive(true);

				// connected
				SetState(502);

				Log.d(LOG_TAG, "Connected to the Socket OK");
				result = true;
			} catch (Exception e) {

				Log.d(LOG_TAG, "Connection failed at startup " + e.getMessage());
			}

			return result;
		}
	}

	private class SendRequestAsyncTask extends  AsyncTaskSafe<RTSPRequest, Void, Void> {

		@Override
		protected void onPostExecuteSafe(Void aVoid) {
			// Remove yourself from the list when this completes.
			if(!removeAsyncTask(this)) {
				Log.wtf(LOG_TAG, "SendRequestAsyncTask was not in the asyncList upon onPostExecute; this shouldnever happen" );
			}
		}


		@Override
		protected Void doInBackgroundSafe(RTSPRequest... requests) {
			RTSPRequest aRequest = requests[0];
   
			// Add the request to the outbound queue. The request will be sent from the 
			// writer thread that picks up the request from the queue.
			m_OutboundMessages.add(aRequest);
   
			// Also add the request to the pending requests. When a response to this request
			// is received, after parsing, the request must be found from the pendingRequests.
			synchronized (m_PendingRequests) {
				m_PendingRequests.put(new Integer(aRequest.Sequence()), aRequest);
			}
			m_RtspWriter.RequestReadyToSend();
			scheduleRequestTimeoutCheckTask(aRequest.Sequence());

			return null;

		}
	}
   
}
