/*
 * Keeps one TCP connection for a NovatekControl owner. Connect opens the socket on a worker thread
 * with a 10 second timeout; on success it takes the streams, reports state 503 and starts a reader
 * thread. The reader hands each chunk to the owner's parsingNotification, and end of stream, or a
 * read error (reported as 56), leads to Disconnect. Each state change goes to the owner through
 * NotifyStateChanged, and Disconnect passes through 504 to 500 while closing the socket.
 */
package com.elvenia.mobileapp.lib.externalcam;

import android.os.AsyncTask;

import com.elvenia.mobileapp.lib.externalcam.Novatek.NovatekControl;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TCPClient {
	private static final String LOG_TAG = TCPClient.class.getName();
	private int m_iPort = -1;
	private String m_sServerAddress = "";
	/**
	 * 500 before connecting and after disconnecting, 503 while connected, 504 during Disconnect.
	 * Disconnect returns at once in 500 or 504.
	 */
	private int m_iState = 500;
	private Socket m_Socket = null;
	private InputStream m_InputStream = null;
	private OutputStream m_OutputStream = null;
	private TCPReader m_TCPReader = null;
	private ICameraControl m_Owner = null;

	public TCPClient(NovatekControl owner, String serverAdd, int port) {
		
		m_sServerAddress = serverAdd;
		m_iPort = port;
		m_Owner = owner;

	}

	public void Connect() {
		new ConnectAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
	
	/**
	 * Reports the error code to the owner as a state, then disconnects.
	 */
	public void OnSocketError( int aError )
	{
		m_Owner.NotifyStateChanged(  aError );
		Disconnect();
	}

	
	private void SetState( int aState ) {

		m_iState = aState;
		m_Owner.NotifyStateChanged(  aState );
		
	}
	

    private class ConnectAsyncTask extends AsyncTaskSafe<Void, Void, Boolean>
    {
		@Override
		protected void onPostExecuteSafe(Boolean result)
		{
			String alert = "after connection " + result;
			if( result) {
			    
				try {
					m_InputStream = m_Socket.getInputStream();
					m_OutputStream = m_Socket.getOutputStream();
				} catch( IOException e ) {
					e.printStackTrace();
					OnSocketError( -1 );
				}
				
				// The reader starts only after the streams are set, since its loop reads
				// m_InputStream.
				SetState( 503 );
			    setupReader();
			}
			else {
				OnSocketError( -1  );
			}
		}

		@Override
		protected Boolean doInBackgroundSafe(Void... arg0) 
		{
    		try
    		{
    			// Assigned here on a worker thread and read in onPostExecuteSafe after the task
    			// finishes.
    			m_Socket = new Socket();
                if (m_Socket != null )
                {
                	m_Socket.connect(
        					   new InetSocketAddress(m_sServerAddress,  m_iPort ), 10000 );
                	m_Socket.setKeepAlive(true);
                
               	 return true;
                }
    		}
    		catch( Exception e )
    		{
    			String alert = "Connection failed at startup " + e.getMessage();
    			try {
    				// A failed connect closes the socket, and onPostExecuteSafe then reports -1.
    				if( m_Socket != null ) m_Socket.close();
    			} catch( IOException ce ) {}
    			return false;
    		}

            return false;	
        }    	
    }
    
    /**
     * Writes the first argument's bytes, in the platform default charset, off the main thread;
     * write errors are only printed.
     */
    private class SendRequestAsyncTask extends AsyncTaskSafe<String, Void, Void>
    {
		@Override
		protected Void doInBackgroundSafe(String... arg0) 
		{
            String alert = LOG_TAG;

	    	// do the writing on a separate thread    	
	    	try
	    	{
	    		m_OutputStream.write( arg0[0].getBytes() );
	    		m_OutputStream.flush();
	    	}
	    	catch (IOException ioe)
	    	{
	    		ioe.printStackTrace();
	    	}
			return null;	
        }    	
    }
	
	
	/**
	 * State 1 must be set before start, because run leaves its loop at once in any other state.
	 */
	public void setupReader() {
		m_TCPReader = new TCPReader( this );
		m_TCPReader.setPriority( Thread.NORM_PRIORITY);
		m_TCPReader.setState( 1 );
		m_TCPReader.start();
		
	}

	private class TCPReader extends Thread {

		private int _BufferedBytes = 0;
		private TCPClient m_Owner = null;
		private byte[] _ProcessBuffer = new byte[8192];
		/**
		 * Volatile so a StopReader call from another thread is seen by the loop.
		 */
		private volatile int m_iState = 0;
		
		public TCPReader( TCPClient owner )
		{
			m_Owner = owner;
		}
			
		public void StopReader() {
			m_iState = 0;
		}

		public void setState( int aState ) {
			m_iState = aState;
		}

		@Override
		public synchronized void run() {

			// Read while running, pausing between reads; stop at end of stream.
			try {
				while ( m_iState == 1 ) {
					InputStream input = m_InputStream;
					if( input == null ) break;
					// Reads at most 1024 bytes of the 8192-byte buffer per call. A result of -1
					// means the peer closed the connection, which triggers a full Disconnect.
					if( ( _BufferedBytes = input.read( _ProcessBuffer, 0 , 1024 ) ) == -1 ) {
						m_iState  = 0 ;
						Disconnect();
						break;
					}
					else {
						if (_BufferedBytes > 0) {
							m_Owner.receiveData(_ProcessBuffer, _BufferedBytes );
						}
					}
					// Waits 2 seconds after each read; the interrupt from Disconnect cuts this
					// short and ends the thread.
					Thread.sleep(2000);
				}
			} catch (IOException e) {
				// Errors after StopReader, such as those caused by Disconnect shutting the input,
				// are not reported.
				if( m_iState == 1 )
				{
					m_Owner.OnSocketError( 56 );
				}
				m_iState = 0;
			} catch (InterruptedException e) {}
		}    	
    }		
	
	/**
	 * ByteArrayInputStream wraps the reader's buffer without copying it, and the next read reuses
	 * that buffer, so the owner must consume the stream before then.
	 */
	public void receiveData(byte[]  _buffer, int bytesRead ) {
		m_Owner.parsingNotification(  new ByteArrayInputStream( _buffer, 0, bytesRead ) );
	}

	/**
	 * Setting 504 first blocks reentry, for example from the reader's end-of-stream path. The
	 * reader is then stopped and interrupted, the socket is shut down and closed, and 500 is
	 * reported even if closing throws; the method returns true on every path.
	 */
	public boolean Disconnect() {
		String alert = "Disconnect " + m_iState;
		if( m_iState == 500 || m_iState == 504 )
			return true;
		
		SetState( 504 );
		
		if( m_TCPReader != null ) {
			m_TCPReader.StopReader();
			m_TCPReader.interrupt();
		}
		
		try
		{
			if ( m_Socket != null ) {
				m_Socket.shutdownInput();
				m_InputStream = null;
				m_Socket.shutdownOutput();
				m_OutputStream = null;
				m_Socket.close();
				m_Socket = null;
			}
		}
		catch(Exception e)
		{
			SetState( 500 );
			return true;
		}
		
		SetState( 500 );
		
		return true;
	}


}
