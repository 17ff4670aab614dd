/*
 * Splits raw H.264 frames into RTP packets and hands them to an RTPSender. The first buffer given
 * to sendBufferOverRtp must hold the SPS and the PPS, each after a 00 00 00 01 start code. They
 * are cached and used by the SDP helpers (profile-level-id, Base64 parameter sets, hex config),
 * and they are resent ahead of each key frame that goes out. Each later frame advances a 90 kHz
 * timestamp from wall-clock time. Packets are sent only while hasViewer has counted at least one
 * viewer. Call addRTPSender before initialized frames arrive; start begins RTCP reporting.
 */
package com.elvenia.mobileapp.lib.packetizer;

import android.util.Base64;

import com.elvenia.mobileapp.lib.StringUtils;
import com.elvenia.mobileapp.lib.rtp.RTPPacket;
import com.elvenia.mobileapp.lib.rtp.RTPSender;

public class RAWH264Packetizer implements IRTPPacketizer
{
    private final static String TAG = RAWH264Packetizer.class.getName();
    /**
     * Shared instance created lazily by getInstance; the protected constructor leaves that as the
     * way in for outside code.
     */
    private static RAWH264Packetizer instance = null;

    /**
     * Upper bound on an RTP packet in bytes; subtracting the 12-byte RTP header leaves 988 bytes
     * per packet for NAL data.
     */
    private int MAX_PACKET_SIZE = 1000;
    /**
     * Index of the NAL header byte in a key frame buffer, the byte after a 3-byte 00 00 01 prefix.
     */
    private int H264_OFFSET = 3;

    private byte[] m_SPS = null;
    private byte[] m_PPS = null;
    /**
     * Two-byte FU-A scratch header (indicator, then header), rewritten for every fragment in
     * createRTPPacketsForFrame.
     */
    private byte[] m_FUHeader = {0x00, 0x00};

    private boolean m_ForceKeyFrame = true;  // frame 0 must be a key frame
    /**
     * Frames counted since the last forced key frame; reaching twice the frame rate requests a new
     * key frame.
     */
    private int gop_frames = 0;

    private RTPSender m_RTPSender = null;

    /**
     * Send time in whole seconds here and the millisecond remainder (0 to 999) in
     * m_NTPTimeFracSec, both passed to every created packet.
     */
    private long m_NTPTimeSec = 0;
    private long m_NTPTimeFracSec = 0;
    protected int m_Sequence = 0;

    /**
     * Viewer count; packets are built only while it is above zero.
     */
    private int m_iViewer = 0;
    private long m_iTimestamp = 0; // video timestamp
    private long m_DiffTimeInMilli = 0;
    /**
     * Used only to size the key frame interval: 10 fps times 2 gives a check at frame 20.
     */
    private int m_iFramerate = 10;
    private long m_LastFrameTimeInMilli = 0;

    public boolean mInitialized = false;

    protected RAWH264Packetizer() {


    }



    /**
     * Returns the shared packetizer, creating it on the first call; later calls get the same
     * object with its cached SPS/PPS and counters.
     */
    public static RAWH264Packetizer getInstance() {
        if (instance == null) {
            instance = new RAWH264Packetizer();
        }//end if

        return instance;
    }//end getInstance()

    /**
     * Stores the sender and sets RTP payload type 96, a dynamic type. It also seeds the last frame
     * time, so the first timestamp step is measured from the given send time.
     */
    public void addRTPSender(RTPSender mediastream, long sended_system_time_millisec) {
        m_RTPSender = mediastream;
        m_RTPSender.setFormat(96);
        m_LastFrameTimeInMilli = sended_system_time_millisec;

    }//end addRTPSender()

    @Override
    public void start() {

        // RTCP reporting starts only if a sender was attached; otherwise start does nothing.
        if (null != m_RTPSender) {

            m_RTPSender.startRTCPReport();
        }

    }//end start()




    // increments and decrements the number of viewers watching the stream
    // the count never drops below zero
    @Override
    public void hasViewer(boolean increment) {

        if (increment == true) {

            m_iViewer++;
        } else {

            m_iViewer--;
        }

        if (m_iViewer <= 0) {

            m_iViewer = 0;
        }

    }//end hasViewer()


    @Override
    public void sendRTPPacket(RTPPacket rtp_packet) {

        throw new UnsupportedOperationException("Not implemented yet");
    }








    // extracts SPS and PPS from a buffer of the form 00 00 00 01 <SPS> 00 00 00 01 <PPS>
    private int initialize(byte[] bData, int nLength) {
        int nSPSStart = 0;
        int nSPSStop = 0;
        int offset = 0;
        // Scans for 4-byte start codes. The first one sets the SPS start just past it; the second
        // marks the SPS end and stops the scan. The bound nLength - 3 keeps i + 3 in range.
        for (int i = offset; i < nLength - 3; ++i) {
            if ((bData[i] == 0x00) && (bData[i + 1] == 0x00) && (bData[i + 2] == 0x00) && (bData[i + 3] == 0x01)) {
                if (0 != (nSPSStart)) {
                    nSPSStop = i;
                    break;
                }

                nSPSStart = i + 4;
            }

        }
        // Both markers must be found, otherwise nothing is stored and mInitialized stays false, so
        // the next buffer is tried again. Example: 00 00 00 01, 10 SPS bytes, 00 00 00 01, 4 PPS
        // bytes (nLength 22). This gives start 4 and stop 14, a 10-byte SPS, and a 22 - 14 - 4 =
        // 4-byte PPS running to the end.
        if ((0 < nSPSStart) && (0 < nSPSStop) && (nSPSStop > nSPSStart)) {
            m_SPS = new byte[nSPSStop - nSPSStart];
            System.arraycopy(bData, nSPSStart, m_SPS, 0, nSPSStop - nSPSStart);
            m_PPS = new byte[nLength - nSPSStop - 4];
            System.arraycopy(bData, nSPSStop + 4, m_PPS, 0, nLength - nSPSStop - 4);


            mInitialized = true;
        }
        // Returns the index of the second start code, or 0 if it was not found.
        return nSPSStop;
    }


    /**
     * Reads profile_idc, the byte after the SPS NAL header, as a signed byte value; -1 before
     * initialization.
     */
    public int getH264Profile() {
        int mProfile = -1;
        if (null != m_SPS) {
            mProfile = m_SPS[1];
        }

        return mProfile;
    }//end getH264Profile()




    /**
     * Reads level_idc, SPS byte 3 after the NAL header and the constraint flags byte; -1 before
     * initialization.
     */
    public int getH264Level() {
        int mLevel = -1;
        if (null != m_SPS) {
            mLevel = m_SPS[3];
        }

        return mLevel;
    }//end getH264Level()





    public byte[] getSPSData() {
        return m_SPS;
    }//end getSPSData()




    /**
     * Requires a parsed SPS: m_SPS stays null until initialize succeeds.
     */
    public int getSPSDataLen() {
        return m_SPS.length;
    }//end getSPSDataLen()



    public byte[] getPPSData() {

        return m_PPS;
    }//end getPPSData()






    /**
     * Same precondition as getSPSDataLen, for the PPS.
     */
    public int getPPSDataLen() {
        return m_PPS.length;
    }//end getPPSDataLen()



    //generate 6char profile level id for sdp
    public String getH264ProfileLevel() {
        char[] arrayChar;
        String strProfile;
        if (null == m_SPS) {

            return null;
        }

        // Two hex digits for the profile, a fixed 00 for the middle byte, then two for the level.
        // Profile 66 and level 31 give 42001f. Masking with 0xf also drops the sign extension of
        // negative bytes.
        arrayChar = new char[6];
        arrayChar[0] = StringUtils.s_HexCharsLower[(getH264Profile() >> 4) & 0xf];
        arrayChar[1] = StringUtils.s_HexCharsLower[getH264Profile() & 0xf];
        arrayChar[2] = StringUtils.s_HexCharsLower[0];
        arrayChar[3] = StringUtils.s_HexCharsLower[0];
        arrayChar[4] = StringUtils.s_HexCharsLower[(getH264Level() >> 4) & 0xf];
        arrayChar[5] = StringUtils.s_HexCharsLower[getH264Level() & 0xf];
        strProfile = new String(arrayChar);

        return strProfile;
    }//end getH264ProfileLevel()




    /**
     * Base64 SPS, a comma, then Base64 PPS, with no line wraps; an empty string before
     * initialization.
     */
    public String getH264ParamSets() {
        String strParamSets = "";
        if (null == m_SPS) {

            return strParamSets;
        }

        strParamSets += Base64.encodeToString(m_SPS, 0, m_SPS.length, Base64.NO_WRAP);
        strParamSets += ",";
        strParamSets += Base64.encodeToString(m_PPS, 0, m_PPS.length, Base64.NO_WRAP);

        return strParamSets;
    }//end getH264ParamSets()




    /**
     * Rebuilds the config as 00 00 00 01 + SPS + 00 00 00 01 + PPS (SPS + PPS + 8 bytes) and
     * returns it hex-encoded; null before initialization.
     */
    public String getmViewH264Config() {
        byte []mBuffer = null;
        if (null == m_SPS) {

            return null;
        }

        mBuffer = new byte[m_SPS.length + m_PPS.length + 8];

        mBuffer[0] = 0x00;
        mBuffer[1] = 0x00;
        mBuffer[2] = 0x00;
        mBuffer[3] = 0x01;

        System.arraycopy(m_SPS, 0, mBuffer, 4, m_SPS.length);

        mBuffer[m_SPS.length + 4] = 0x00;
        mBuffer[m_SPS.length + 5] = 0x00;
        mBuffer[m_SPS.length + 6] = 0x00;
        mBuffer[m_SPS.length + 7] = 0x01;

        System.arraycopy(m_PPS, 0, mBuffer, m_SPS.length + 8, m_PPS.length);

        String mStrConfig = StringUtils.HexEncode(mBuffer);

        return mStrConfig;

    }



    /**
     * Type 5 (IDR slice) in the low five bits of the byte at H264_OFFSET marks a key frame. filled
     * is not consulted, so the buffer needs at least four bytes.
     */
    public boolean isKeyFrame(byte []mVideoBuffer, int filled) {

        boolean isKeyFrame = false;
        if ((mVideoBuffer[H264_OFFSET] & 0x1F) == 5) {

            isKeyFrame = true;
        }

        return isKeyFrame;

    }



    public void startEncoding()
    {


    }



    @Override
    public void sendBufferOverRtp(byte[] buffer, int filled) {


        // The first buffer is consumed only to extract SPS and PPS and is not packetized; after
        // that, each buffer is treated as one frame.
        if (!mInitialized) {


            initialize(buffer, filled);

        } else {


            // 2 seconds interval of sending key frame
            if (gop_frames == (m_iFramerate * 2)) {

                // gop_frames is reset only when the forced key frame arrives, so this equality
                // fires once per interval; later frames keep counting until then.
                m_ForceKeyFrame = true;

                // Needs addRTPSender to have run before the first initialized frame reaches this
                // point.
                m_RTPSender.startRTCPReportSingle();

            }



            if (filled > 0) {

                // Advance the 90 kHz RTP timestamp and the NTP wall clock once per frame.
                long nowInMilli = System.currentTimeMillis();
                m_DiffTimeInMilli = nowInMilli - m_LastFrameTimeInMilli;
                m_LastFrameTimeInMilli = nowInMilli;
                // 90 ticks per millisecond: a 100 ms gap adds 9000. Timing advances even with no
                // viewers, so timestamps stay continuous when one joins.
                m_iTimestamp += m_DiffTimeInMilli * 90;
                m_NTPTimeSec = nowInMilli / 1000;
                // Millisecond remainder: now = 1234567 ms gives 1234 s and 567.
                m_NTPTimeFracSec = nowInMilli - m_NTPTimeSec * 1000;

                boolean isKeyFrame = isKeyFrame(buffer , filled);

                // Only a key frame that arrives while one is requested restarts the GOP count.
                if (m_ForceKeyFrame && isKeyFrame) {

                    m_ForceKeyFrame = false;
                    gop_frames = 0;


                }

                if ((m_iViewer > 0) && (null != m_RTPSender)) { // if someone is watching...

                    // Key frames go out as SPS, PPS, then the frame from its NAL header byte, so a
                    // viewer can start decoding there. SPS and PPS packets carry no marker.
                    if (isKeyFrame) {
                        createRTPPacketsForFrame(m_SPS, 0, m_SPS.length, true, true);
                        createRTPPacketsForFrame(m_PPS, 0, m_PPS.length, false, true);
                        createRTPPacketsForFrame(buffer, H264_OFFSET, filled-H264_OFFSET, false, false);
                    } else {

                        // Non-key frames skip one more byte, so their NAL header is taken from
                        // index 4, after a 4-byte prefix.
                        createRTPPacketsForFrame(buffer, H264_OFFSET + 1, filled - H264_OFFSET - 1, false, false);
                    }




                    // Called once per frame, after all its packets have been handed to the sender.
                    m_RTPSender.packetReady();
                }

                gop_frames++;
            }
        }


    }



    //called inside sendBufferOverRtp() to send a single NAL unit as one or more rtp packets
    private void createRTPPacketsForFrame(byte[] encoded_buffer, int start_frame_index, int frame_size, boolean isAccessPoint, boolean isParameterSet) {

        boolean isFragmented = false;
        int dataLength = frame_size;
        boolean isFirst = true;
        // First byte of the unit is its NAL header; its F/NRI bits and type feed the FU-A headers.
        byte type = encoded_buffer[start_frame_index]; // NAL header

        int offset = 0;

        // check if need fragmentation
        if (frame_size > (MAX_PACKET_SIZE - 12 ) ) {
            // Units over 988 bytes are split into FU-A fragments; exactly 988 bytes still goes out
            // as a single packet.
            isFragmented = true;
            offset++; // skip NAL header if fragmented, it is carried in the FU header
        }

        // Example: a 2000-byte unit starts at offset 1. Its fragments carry 986, 986 and 27 bytes
        // (offsets 987, 1973, 2000), and the last has the end bit and the marker.
        while(offset < frame_size) {

            boolean isMarker = false;

            if (isFragmented) {
                dataLength = (MAX_PACKET_SIZE - 12);
                // dataLength counts the 2 FU bytes, so this is the last fragment once the 988-byte
                // budget covers the remaining bytes plus 2.
                if (dataLength >= (frame_size - offset + 2) ) {
                    dataLength = (frame_size - offset + 2);
                    isMarker = true;
                }
            } else if (!isParameterSet) {
                // An unfragmented slice ends its frame and gets the marker; parameter sets don't.
                isMarker = true;
            }


            // Sized by dataLength, which still includes the 2 FU bytes when fragmenting.
            RTPPacket mRTPPacket = m_RTPSender.createPacket(m_iTimestamp, m_NTPTimeSec, m_NTPTimeFracSec, dataLength);
            if (isFragmented) {

                // make space for header
                dataLength -= 2;

                // write header
                m_FUHeader[0] = (byte) ((type&0xE0)|28);
                // Type 28 (FU-A) plus the original F and NRI bits form the indicator. The header
                // holds the original type, and the start/end bits are added below to a freshly
                // assigned value on each packet.
                m_FUHeader[1] = (byte) (type&0x1F);   // FU header

                // if first mark with S field
                if (isFirst) {

                    m_FUHeader[1] |= 0x80;
                    isFirst = false;
                }

                // if last mark with E field
                if (isMarker) {

                    m_FUHeader[1] |= 0x40;
                }

                // copy header
                System.arraycopy(m_FUHeader, 0, mRTPPacket.data(), 12, 2);

                // copy data
                System.arraycopy(encoded_buffer, start_frame_index + offset, mRTPPacket.data(), 12 + 2, dataLength);
            } else {

                // Unfragmented units are copied whole, NAL header included, right after the
                // 12-byte RTP header.
                System.arraycopy(encoded_buffer, start_frame_index + offset, mRTPPacket.data(), 12, dataLength);
            }

            // set marker
            if (isMarker) {

                mRTPPacket.Setmarker(true);
            }

            m_RTPSender.sendRTPPacket(mRTPPacket);

            //increment offset
            offset += dataLength;
        }



    }//end createRTPPacketsForFrame()

}//end RAWH264Packetizer
