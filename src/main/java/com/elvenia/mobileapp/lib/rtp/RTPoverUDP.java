/*
 * Wraps one connected UDP socket for an RTP or RTCP flow. connect() creates, binds and connects
 * the socket on a background thread and reports success or failure to the owner, keyed by local
 * port. RTP readers poll receive(), which turns each datagram into an RTPPacket stamped with the
 * pipeline clock's running time. The RTCP path uses startReadThread, whose thread polls the same
 * socket every 30 ms and passes packets to the observer. Both read paths share one receive buffer
 * and the 100 ms timeout, so they return null instead of blocking, and close() stops the RTCP
 * thread and timer before closing the socket.
 */
package com.elvenia.mobileapp.lib.rtp;

import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;

import com.elvenia.mobileapp.lib.clock.IClock;
import com.elvenia.mobileapp.lib.clock.PipelineClock;
import com.elvenia.mobileapp.lib.utilities.AsyncTaskSafe;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

public class RTPoverUDP {

    private static final boolean DEBUG = false;

    private static final String LOG_TAG = RTPoverUDP.class.getSimpleName();

    private DatagramSocket socket;

    /**
     * Requests a receive buffer of 4,000,000 bytes; the OS may grant a different size, which the
     * debug log shows.
     */
    private static final int SO_RCVBUF = 4 * 1000 * 1000;
    /**
     * One buffer is reused by every receive and receiveRTCP call, so each datagram overwrites the
     * previous bytes, and datagrams longer than 40000 bytes are truncated.
     */
    private final byte[] buf = new byte[40000];
    private final IRTCPPacketObserver rtcpPacketObserver;

    int m_LocalPort = -1;

    int m_RemotePort = -1;

    String m_RemoteIP = "";

    String m_LocalIP = "";

    ISocketObserver m_Owner;

    RtcpReaderThread m_RtcpReaderThread = null;

    IClock clock = null;

    Timer reTimer;
    /**
     * Running total of accepted RTP bytes; RateEstimator reads how far it has grown past
     * lastBytesRecieved.
     */
    long bytesRecieved = 0;
    long lastBytesRecieved = 0;
    long lastReTime = 0;

    /**
     * Constructor for the RTCP path: it sets the observer that RtcpReaderThread uses but no clock,
     * and receive() relies on that clock.
     */
    public RTPoverUDP(ISocketObserver owner, IRTCPPacketObserver rtcpPacketObserver, String localIP, int localPort, String remoteIP, int remotePort) {
        m_RemoteIP = remoteIP;
        m_LocalPort = localPort;
        m_RemotePort = remotePort;
        m_LocalIP = localIP;
        m_Owner = owner;

        this.rtcpPacketObserver = rtcpPacketObserver;
    }

    /**
     * Constructor for the RTP path: it fetches the shared pipeline clock that receive() checks and
     * sets no RTCP observer.
     */
    public RTPoverUDP(ISocketObserver owner, String localIP, int localPort, String remoteIP, int remotePort) {
        m_RemoteIP = remoteIP;
        m_LocalPort = localPort;
        m_RemotePort = remotePort;
        m_LocalIP = localIP;
        m_Owner = owner;

        rtcpPacketObserver = null;
        clock = PipelineClock.getClockInstance();
    }

    public void connect() {
        new ConnectAsyncTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    public void setTimeout(int timeout) {
        try {
            if (socket != null)
                socket.setSoTimeout(timeout);
        } catch (SocketException e) {
        }
    }

    public void send(byte send[]) throws IOException {
        try {
            // No address is given because ConnectAsyncTask has connected the socket to the remote
            // endpoint.
            DatagramPacket packet = new DatagramPacket(send, send.length);
            socket.send(packet);
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            if (DEBUG) {

                Log.d(LOG_TAG, "Exception " + e.getMessage());
            }
            // Errors are rethrown only while the socket is open, so a failure caused by close()
            // during shutdown passes silently.
            if (socket != null && !socket.isClosed()) {
                throw (new IOException(e));
            }
        }
    }

    public RTPPacket receive() throws IOException {
        RTPPacket packet = null;
        try {
            DatagramPacket dataPack = new DatagramPacket(buf, buf.length);
            // Blocks for at most the 100 ms timeout, and a timeout gives null rather than an
            // exception.
            socket.receive(dataPack);

            // packets are only accepted while the pipeline clock runs
            if ((dataPack.getLength() > 0) && clock.getState() == IClock.STATE.RUNNING) {
                // Bytes that arrive while the clock is stopped are dropped and not counted.
                bytesRecieved += dataPack.getLength();
                packet = RTPPacket.createRTPPacket(clock.getRunningTime(), dataPack.getData(), 0, dataPack.getLength());
            }
        } catch (SocketTimeoutException e) {
        } catch (IOException e) {
            if (DEBUG) {
                Log.e(LOG_TAG, "!!!!!!!!!!! socket ERROR " + e.getMessage());
            }
            if (socket != null && !socket.isClosed()) {
                throw (new IOException(e));
            }
        }

        return packet;
    }


    public void close() {
        // Ends the RTCP thread's loop and wakes its sleep; a receive in progress on that thread
        // then ends when the socket closes below.
        if (m_RtcpReaderThread != null)
            m_RtcpReaderThread.setState(0);

        if (reTimer != null) {
            reTimer.cancel();
            reTimer = null;
        }

        if (socket != null) {
            if (DEBUG) {
                Log.d(LOG_TAG, "Close socket for " + m_LocalPort);
            }


            socket.close();
            socket = null;
        }
    }


    public void startReadThread() {

        // Each call builds a new thread, and the started flag guards only that one instance
        // against a second start().
        m_RtcpReaderThread = new RtcpReaderThread();

        m_RtcpReaderThread.setState(1);
        m_RtcpReaderThread.start();
    }

    private class ConnectAsyncTask extends AsyncTaskSafe<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackgroundSafe(Void... arg0) {

            if (DEBUG) {
                Log.d(LOG_TAG, "local port " + m_LocalPort);

            }

            try {

                try {
                    // Binds to the given local address and port. A busy port throws
                    // SocketException and reports failure, while an unresolvable local IP leaves
                    // socket null.
                    socket = new DatagramSocket(m_LocalPort, InetAddress.getByName(m_LocalIP));
                } catch (UnknownHostException e) {
                    e.printStackTrace();

                }
                if (socket == null) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "cant create socket at local port " + m_LocalPort);

                    }
                    return false;
                }
                // The 100 ms timeout lets both read loops come back regularly to check their
                // state.
                socket.setSoTimeout(100);
                socket.setReceiveBufferSize(SO_RCVBUF);
                if (DEBUG) {
                    Log.d(LOG_TAG, "Connected to: " + m_RemoteIP + " port " + m_RemotePort +
                            " Reciever buffer size is " + socket.getReceiveBufferSize());
                }
                // Connecting fixes the peer, so the socket only exchanges datagrams with that
                // remote address and port.
                socket.connect(new InetSocketAddress(m_RemoteIP, m_RemotePort));

            } catch (SocketException e) {
                e.printStackTrace();
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecuteSafe(Boolean success) {
            if (DEBUG) {
                Log.d(LOG_TAG, "after connection " + success);

            }

            // The owner gets the local port so it can ignore results for other sockets.
            if (success) {
                m_Owner.onStreamStateUpdated(m_LocalPort, true);
            } else {
                m_Owner.onStreamStateUpdated(m_LocalPort, false);
            }
        }

    }

    private class RateEstimator extends TimerTask {

        @Override
        public void run() {

            long curTime = SystemClock.elapsedRealtimeNanos();

            if (DEBUG) {
                // Kilobits since the last tick, with whole-kilobyte division: 125,000 bytes give
                // 1000, while 1,999 bytes give 8.
                Log.e(LOG_TAG, "Kb = " + (bytesRecieved - lastBytesRecieved) / 1000 * 8);
            }

            lastBytesRecieved = bytesRecieved;
            lastReTime = curTime;
        }

    }

    private class RtcpReaderThread extends Thread {

        private final AtomicBoolean started = new AtomicBoolean(false);

        int m_State = 0;

        public RtcpReaderThread() {

        }

        @Override
        public synchronized void start() {
            // getAndSet turns a repeated start() into a no-op instead of Thread's
            // IllegalThreadStateException.
            boolean alreadyStarted = started.getAndSet(true);
            if (!alreadyStarted) {
                setName("RtcpReadThread");
                super.start();
            }
        }

        public void setState(int state) {
            m_State = state;
            if (state == 0) {
                try {
                    // Interrupting wakes the 30 ms sleep so the loop sees state 0. That wake-up
                    // is not reported to onError.
                    interrupt();
                } catch (Exception e) {

                }
            }
        }

        public RTCPPacket receiveRTCP() throws IOException {
            RTCPPacket chunk = null;
            try {
                DatagramPacket dataPack = new DatagramPacket(buf, buf.length);
                socket.receive(dataPack);
                if (dataPack.getLength() > 0)
                    chunk = new RTCPPacket(dataPack.getLength(), dataPack.getData(), 0);
            } catch (SocketTimeoutException e) {
            } catch (IOException e) {
                if (socket != null && !socket.isClosed()) {
                    throw (new IOException(e));
                }

            }

            return chunk;
        }

        @Override
        public synchronized void run() {
            while (m_State == 1) {
                try {
                    RTCPPacket packet = receiveRTCP();

                    if (packet != null) {
                        // Relies on the six-argument constructor, the only one that sets this
                        // observer.
                        rtcpPacketObserver.onRTCPPacketReceived(packet);
                    }

                    Thread.sleep(30);
                } catch (InterruptedException e) {
                    // Woken by setState(0); the loop condition ends the thread.
                } catch (Exception e) {
                    if (DEBUG) {
                        Log.d(LOG_TAG, "Exception " + e.getMessage());
                    }

                    // Other failures are reported to the owner but do not end the loop; only state
                    // 0 does.
                    m_Owner.onError();
                }
            }
        }
    }

}
