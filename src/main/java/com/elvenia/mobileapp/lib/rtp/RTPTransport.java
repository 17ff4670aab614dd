/*
 * Receives one RTP stream over UDP on its own thread and feeds the packets into a jitter buffer.
 * As the buffer releases packets, each goes to an optional packetizer, to the decoder and to RTCP
 * statistics. connect() opens the socket asynchronously, and the result comes back through
 * onStreamStateUpdated to the owner. The calls must come in the order setStreamFormat,
 * setState(1), startPlay: state 1 starts the buffer at the stream clock rate and keeps run()
 * looping. setState(0) closes the socket, stops the buffer and interrupts the thread, and checked
 * RTCP sender reports go to the owner for sync.
 */
package com.elvenia.mobileapp.lib.rtp;

import android.util.Log;

import com.elvenia.mobileapp.lib.codec.IDecoderThread;
import com.elvenia.mobileapp.lib.packetizer.IRTPPacketizer;
import com.elvenia.mobileapp.lib.rtsp.RTPPayloadFormat;

public class RTPTransport extends Thread implements
        IRTCPReceiverObserver,
        IRTPJitterBufferClient,
        ISocketObserver {

    private static final boolean DEBUG = false;

    private static final String TAG = RTPTransport.class.getSimpleName();

    private RTPoverUDP m_RTPStream = null;

    private RTPJitterBuffer rtpJitterBuffer = null;

    private IDecoderThread m_ProcessingThread = null;

    private int m_LocalPort = -1;

    private boolean m_Connected = false;

    IRTPStreamReceiver m_Owner = null;

    private RTCP m_RTCP = null;

    private RTPPayloadFormat streamFormat;

    /**
     * 0 means stopped and 1 running; run() loops only while this is 1, and setState acts on no
     * other values.
     */
    private int m_State;

    private IRTPPacketizer m_RTPPacketizer = null;

    private boolean m_bForwarding = false;

    public RTPTransport(IRTPStreamReceiver owner, String localIPAddress, int localRTPPort, String remoteIPAddress, int remoteRTPPort) {
        setName(owner.getName());
        setPriority(Thread.MAX_PRIORITY);

        m_State = 0;
        m_RTPStream = new RTPoverUDP(this, localIPAddress, localRTPPort, remoteIPAddress, remoteRTPPort);
        rtpJitterBuffer = new RTPJitterBuffer(this);
        m_LocalPort = localRTPPort;
        m_Owner = owner;

    }

    public void setState(int state) {
        m_State = state;
        if (m_State == 1) {
            // streamFormat must already be set through setStreamFormat, since its clock rate is
            // read here.
            rtpJitterBuffer.setRtpClockRate(streamFormat.ClockRate());
            rtpJitterBuffer.setState(m_State);
            rtpJitterBuffer.start();
        }
        if (m_State == 0) {
            if (m_RTPStream != null)
                m_RTPStream.close();
            rtpJitterBuffer.setState(m_State);
            rtpJitterBuffer = null;
            try {
                interrupt();
            } catch (Exception e) {
            }
            m_Connected = false;
        }
    }

    public void connect() {
        m_Connected = false;
        m_RTPStream.connect();
    }

    /**
     * 	Marks the transport as forwarding; the sender itself is not kept
     * */
    public void setupRTPSender(RTPSender media) {
        m_bForwarding = true;
    }

    /**
     * 	Forward RTP packets received to rtp packetizer
     * */
    public void setupRTPPacketizer(IRTPPacketizer packetizer) {
        m_RTPPacketizer = packetizer;
        if(m_RTPPacketizer != null) {
            m_bForwarding = true;
        } else {
            m_bForwarding = false;
        }
    }

    @Override
    public void onStreamStateUpdated(int port, boolean state) {
        // Filters by port so that only the result for this transport's own socket changes
        // m_Connected; the owner then gets the same flag.
        if (port == m_LocalPort) {
            if (state) {
                m_Connected = true;
            } else {
                m_Connected = false;
            }
            m_Owner.onStreamStateUpdate(m_LocalPort, m_Connected);
        }
    }

    public void startPlay(RTCP rtcpStream, IDecoderThread decoder) {
        if (m_RTPStream != null) {
            if (DEBUG) {
                Log.i(TAG, "RTPTransport: startPlay " + m_RTPStream.m_RemotePort);
            }
            // The decoder and RTCP are set before start() because packets released by the jitter
            // buffer use both.
            m_ProcessingThread = decoder;
            m_RTCP = rtcpStream;
            m_RTCP.registerRtcpReceiverObserver(this);
            start();
        }
    }

    @Override
    public synchronized void run() {
        while (m_State == 1) {
            try {
                /**
                 *	Receive the incoming Data
                 **/

                RTPPacket chunk = m_RTPStream.receive();

                // Drains every datagram that is ready. receive() returns null on the 100 ms socket
                // timeout or while the pipeline clock is not running, which hands control back to
                // the state check.
                while (chunk != null) {

                    rtpJitterBuffer.queuePacket(chunk);

                    chunk = m_RTPStream.receive();
                }

            } catch (Exception e) {
                e.printStackTrace();
                // Any receive failure ends this thread, and nothing here starts it again.
                break;
            }
        }
    }

    @Override
    public void onRTCPSenderReportReceived(RTCPSenderReport senderReport) {
        boolean valid = true;
        rtpJitterBuffer.setRtcpSenderReport(senderReport);
        RtpStreamSyncInfo si = rtpJitterBuffer.getSyncInfo();

        // A report is accepted only if its RTP time is no earlier than the base RTP time and at
        // most clockRate ticks (one second) past the last packet's time. At 90000 Hz with a last
        // time of 1,000,000, a report at 1,100,000 is 100,000 ahead and is dropped.
        if (si.getExtBaseRtpTime() > si.getSenderReport().ExtendedRtpTime()) {
            valid = false;
        } else if ((si.getSenderReport().ExtendedRtpTime() > si.getExtLastRtpTime()) && (si.getSenderReport().ExtendedRtpTime() - si.getExtLastRtpTime()) > si.getClockRate()) {
            valid = false;
        }

        if (valid) {
            m_Owner.onHandleSync(si);
        }
    }

    @Override
    public void onError() {
        m_Owner.onError();
    }

    public void setStreamFormat(RTPPayloadFormat format) {
        streamFormat = format;
    }

    public void setStreamTimeStampOffset(long offset) {
        rtpJitterBuffer.setStreamTimeStampOffset(offset);
    }

    public void resetStream () {
        rtpJitterBuffer.resetJitterBuffer();
    }

    public long getStreamTimeStampOffset() {
        return rtpJitterBuffer.getStreamTimeStampOffset();
    }

    public void setLatency(long latency) {
        rtpJitterBuffer.setLatency(latency);
    }

    public long getLatency() {
        return rtpJitterBuffer.getLatency();
    }

    @Override
    public void pushRtpPacket (RTPPacket packet) {

        // Order is packetizer, then decoder, then RTCP accounting; m_RTCP is used without a check,
        // so startPlay must have run before the buffer releases packets.
        if (m_RTPPacketizer != null) {
            m_RTPPacketizer.sendRTPPacket(packet);
        }
        if (m_ProcessingThread != null) {

            m_ProcessingThread.addPacket(packet);
            m_ProcessingThread.packetReady();
        }

        m_RTCP.handleRTPPacket(packet.SyncSource(), packet.SequenceNum(), packet.GetExtendedTimeStamp(),packet.Size());
    }
}
