/*
 * Turns an H.264 byte stream with 4-byte start codes into access units for an observer. Bytes come
 * from enqueueStreamData, from media buffers dequeued in run, or from a file read by the second
 * constructor. parseBuffer appends them to mStreamBuffer, and extractNalUnit cuts out one NAL unit
 * at a time. A state machine then gathers units in mAccessUnit until a boundary and hands each
 * finished unit over as a MediaBuffer, with SPS+PPS groups flagged as codec config. On the first
 * SPS/PPS pair, a default key frame sized from the SPS is put ahead of the pending data.
 */
package com.elvenia.mobileapp.lib.parser;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.support.annotation.Nullable;

import com.elvenia.mobileapp.lib.codec.AbstractFilter;
import com.elvenia.mobileapp.lib.codec.NALStream;
import com.elvenia.mobileapp.lib.data.IMediaBuffer;
import com.elvenia.mobileapp.lib.data.IMediaBufferCreator;
import com.elvenia.mobileapp.lib.data.MediaBuffer;
import com.elvenia.mobileapp.lib.utilities.Size;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/*
H.264/MPEG-4 AVC compression standard Network Abstraction Layer (NAL) units.
Coded slice of an IDR picture - 5
Coded slice of a non-IDR picture - 1
Supplemental enhancement information (SEI) - 6
Sequence parameter set - 7
Picture parameter set - 8
Access unit delimiter - 9
End of sequence - 10
End of stream - 11
Filler data - 12
Sequence parameter set extension - 13
Prefix NAL unit in scalable extension - 14
Subset sequence parameter set - 15
Coded slice of an auxiliary coded picture without partitioning - 19
Coded slice extension - 20
 */
public class H264StreamParser extends AbstractFilter implements IMediaBufferCreator, IH264ParsedStreamProvider {
    private static final String LOG_TAG = H264StreamParser.class.getSimpleName();
    private static final boolean VERBOSE = false;
    private static final int MAX_MEDIA_BUFFER_QUEUE_SIZE_MB = 1048576;

    /**
     * Only these five NAL types are acted on; fromInt returns null for any other type, and
     * parseBuffer drops such units.
     */
    enum NALU_TYPE {
        SPS(7), PPS(8), IDR(5), NON_IDR(1), AU_DELIMITER(9);
        private int value;

        NALU_TYPE(int value) {
            this.value = value;
        }

        public static NALU_TYPE fromInt(int value) {
            for (NALU_TYPE varType : NALU_TYPE.values()) {
                if (varType.getValue() == value) {
                    return varType;
                }
            }
            return null;
        }

        public final int getValue() {
            return value;
        }

    }

    /**
     * What the access unit being built holds: nothing yet, an SPS waiting for its PPS, IDR slices,
     * or non-IDR slices.
     */
    enum STATE {
        SCANNING_START, SCANNING_CODEC_CONFIG, SCANNING_IDR, SCANNING_NON_IDR
    }

    private int DEFAULT_WIDTH = 1280;
    private int DEFAULT_HEIGHT = 720;
    private byte[] mSPS = null;
    private byte[] mPPS = null;
    /**
     * Last IDR access unit passed on, or the default key frame from loadIFrame; while it is null,
     * the next PPS after an SPS triggers loadIFrame.
     */
    private byte[] mIDR = null;
    private ByteArrayOutputStream mStreamBuffer = null;
    private ByteArrayOutputStream mAccessUnit = null;
    private STATE mState = STATE.SCANNING_START;
    private IH264ParsedStreamObserver mParserObserver = null;
    /**
     * Bytes of access units handed out and not yet released: raised in raiseAccessUnitAvailable,
     * lowered in onMediaBufferReleased.
     */
    private int mBuffersInQueueSize = 0;
    private Object mQueueMonitor;
    private Object mBuffersInQueueSizeLock = new Object();
    private IH264IFrameProvider mIFrameProvider = null;

    public H264StreamParser(IH264IFrameProvider aIFrameProvider) {
        mStreamBuffer = new ByteArrayOutputStream();
        mAccessUnit = new ByteArrayOutputStream();
        mIFrameProvider = aIFrameProvider;
    }

    /**
     * Reads the whole file into mStreamBuffer but parses nothing; that data is parsed along with
     * the first later parseBuffer call. No I-frame provider is set here, and a null path leaves
     * the buffers empty.
     */
    public H264StreamParser(@Nullable String h264File) throws IOException {
        mStreamBuffer = new ByteArrayOutputStream();
        mAccessUnit = new ByteArrayOutputStream();
        FileInputStream fis = null;
        if (h264File != null) {
            fis = new FileInputStream(new File(h264File));
        } else {
            return;
        }
        int size = 4096;
        int length = 0;
        byte[] buffer = new byte[size];
        while ((length = fis.read(buffer)) != -1) {
            mStreamBuffer.write(buffer, 0, length);
        }
        fis.close();
    }

    @Override
    protected boolean onThreadStateActivate() {
        return true;
    }

    @Override
    public void run() {
        // Runs while the filter state is active and parses one dequeued buffer per pass outside
        // the lock. With an empty queue it waits on this object; an interrupt ends the thread.
        while (true) {
            MediaBuffer buf = null;
            synchronized (this) {
                // 1 is the active filter state
                if (getFilterState() != 1) {
                    return;
                }
                buf = (MediaBuffer) dequeueMediaBuffer();
                if (buf == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                        return;
                    }
                }
            }
            if (buf != null) {
                parseBuffer((byte[]) buf.getData(), buf.getOffset(), buf.getSize());
            }
        }
    }

    @Override
    protected boolean onThreadStateInactive() {
        try {
            // Interrupting wakes run from wait() so it returns. The finally block discards pending
            // stream bytes and any partial access unit in every case.
            interrupt();
        } catch (Exception e) {
            return true;
        } finally {
            mStreamBuffer.reset();
            mAccessUnit.reset();
        }
        return true;
    }

    @Override
    public boolean configure(MediaFormat aFormat) {
        return true;
    }

    @Override
    public MediaFormat getOutputFormat() {
        // Fixed 1280x720 video/avc format, whatever the stream's SPS says; it is also stored in
        // the inherited mInputFormat.
        mInputFormat = MediaFormat.createVideoFormat("video/avc", DEFAULT_WIDTH, DEFAULT_HEIGHT);
        return mInputFormat;
    }

    @Override
    public synchronized void registerH264ParsedStreamObserver(IH264ParsedStreamObserver aObserver) {
        mParserObserver = aObserver;
    }

    @Override
    public synchronized void unRegisterH264ParsedStreamObserver(IH264ParsedStreamObserver aObserver) {
        if (aObserver == mParserObserver)
            mParserObserver = null;
    }

    @Override
    public synchronized void enqueueStreamData(byte[] buffer, int offset, int size) {
        parseBuffer(buffer, offset, size);
    }

    public byte[] getmSPS() {
        return mSPS;
    }

    public byte[] getmPPS() {
        return mPPS;
    }

    public byte[] getmIDR() {
        return mIDR;
    }

    @Override
    public void onMediaBufferReleased(IMediaBuffer aMediaBuffer) {
        // Undoes the count added when the access unit was raised.
        mBuffersInQueueSize -= aMediaBuffer.getSize();
    }

    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    private void raiseAccessUnitAvailable(int flags) {
        synchronized (this) {
            if (mParserObserver != null) {
                // Copies the collected NAL units, start codes included, into one buffer carrying
                // the given flags.
                byte[] accessUnit = mAccessUnit.toByteArray();
                mBuffersInQueueSize += accessUnit.length;
                MediaBuffer mediaBuffer = new MediaBuffer(accessUnit, 0, 0L, 0L, flags);
                mParserObserver.onAccessUnitAvailable(mediaBuffer);
                // An IDR access unit is kept as the latest key frame.
                if (mState == STATE.SCANNING_IDR)
                    mIDR = accessUnit;
            }
        }
        // The reset happens even with no observer, so units raised while nobody is registered are
        // dropped.
        mAccessUnit.reset();
        mState = STATE.SCANNING_START;
    }

    private void loadIFrame() {
        if (mIFrameProvider != null && mIDR == null) {
            // mSPS still carries its 4-byte start code, which is cut off before the SPS is parsed
            // for its resolution.
            byte sps_without_prefix[] = Arrays.copyOfRange(mSPS, 4, mSPS.length);
            Size res = NALStream.ParseSequenceParameterSet(new NALStream(sps_without_prefix)).calculateResolution();
            mIDR = mIFrameProvider.getDefaultKeyFrame(res.getWidth(), res.getHeight());
            // Prepend the default key frame to the pending stream data
            if (mStreamBuffer != null && mIDR != null) {
                // The key frame goes in front of the unparsed bytes, so extractNalUnit returns it
                // before the rest of the stream.
                byte[] currentBuffer = mStreamBuffer.toByteArray();
                mStreamBuffer.reset();
                mStreamBuffer.write(mIDR, 0, mIDR.length);
                mStreamBuffer.write(currentBuffer, 0, currentBuffer.length);
            }
        }
    }

    private void parseBuffer(byte[] buffer, int offset, int length) {
        /** Current NAL unit type by parser*/
        NALU_TYPE nalu_type = null;
        int h264_payload_type = 0;
        int flags = 0;
        // Appends buffer[offset..length-1], that is, length - offset bytes.
        mStreamBuffer.write(buffer, offset, length - offset);
        byte[] nalUnit = null;
        // Loops until extractNalUnit finds no complete unit; the final unit stays in mAccessUnit
        // until a later NAL unit closes it.
        do {
            nalUnit = extractNalUnit();
            if (nalUnit != null) {
                // Byte 4 is the NAL header, just after the 4-byte start code that begins each
                // extracted unit.
                h264_payload_type = (int) (nalUnit[4]) & 0x1F;
                nalu_type = NALU_TYPE.fromInt(h264_payload_type);
                if (nalu_type == null) {
                    // continue jumps to the loop test, which is true here, so parsing goes on with
                    // the next unit.
                    continue;
                }
                switch (nalu_type) {
                    case SPS:
                        // A new SPS ends any slice unit under way and starts a config unit.
                        if (mState == STATE.SCANNING_IDR || mState == STATE.SCANNING_NON_IDR) { //Either in IDR or non IDR State
                            raiseAccessUnitAvailable(0);
                        }
                        mSPS = nalUnit;
                        mAccessUnit.write(nalUnit, 0, nalUnit.length);
                        mState = STATE.SCANNING_CODEC_CONFIG;
                        break;
                    case PPS:
                        // A PPS with no earlier SPS is still appended and flushed as codec config,
                        // but then no config callback or key frame load happens.
                        if (mSPS != null) {
                            mPPS = nalUnit;
                            synchronized (this) {
                                if (mParserObserver != null) {
                                    mParserObserver.onCodecConfigDataAvailable(mSPS, mPPS);
                                }
                                if (mIDR == null) {
                                    loadIFrame();
                                }
                            }
                        }
                        mAccessUnit.write(nalUnit, 0, nalUnit.length);
                        // SPS, PPS and anything between them go out together, flagged as codec
                        // config.
                        raiseAccessUnitAvailable(MediaCodec.BUFFER_FLAG_CODEC_CONFIG); //Signalling end of codec config with the codec config flag
                        mState = STATE.SCANNING_START;
                        break;
                    case IDR:
                        // Consecutive IDR slices share one access unit; a switch from non-IDR
                        // slices, or from an SPS with no PPS yet, flushes the old unit first.
                        // Example: IDR, IDR, NON_IDR gives one unit of two IDR slices, raised when
                        // the NON_IDR arrives.
                        if (mState != STATE.SCANNING_START) {
                            if (mState != STATE.SCANNING_IDR)
                                raiseAccessUnitAvailable(0);
                        }
                        mAccessUnit.write(nalUnit, 0, nalUnit.length);
                        mState = STATE.SCANNING_IDR;
                        break;
                    case NON_IDR:
                        if (mState != STATE.SCANNING_START) {
                            if (mState != STATE.SCANNING_NON_IDR)
                                raiseAccessUnitAvailable(0);
                        }
                        mAccessUnit.write(nalUnit, 0, nalUnit.length);
                        mState = STATE.SCANNING_NON_IDR;
                        break;
                    case AU_DELIMITER:
                        // The delimiter is appended to the current unit and closes it rather than
                        // starting the next one; a unit begun by a lone SPS keeps the config flag.
                        flags = 0;
                        if (mState == STATE.SCANNING_CODEC_CONFIG) { //Signalling end of codec config with the codec config flag
                            flags = MediaCodec.BUFFER_FLAG_CODEC_CONFIG;
                        }
                        mAccessUnit.write(nalUnit, 0, nalUnit.length);
                        raiseAccessUnitAvailable(flags);
                        mState = STATE.SCANNING_START;
                        break;
                    default:
                        break;
                }
            }
        } while (nalUnit != null);
    }

    /**
     * Returns the index of the next 00 00 00 01 at or after offset, or -1. 3-byte 00 00 01 codes
     * are not matched, so such bytes stay inside the current unit.
     */
    private int findNextNalIndex(byte[] buffer, int offset) {
        int index = -1;
        int i = 0;
        for (i = offset; i < buffer.length - 3; i++) {
            if (buffer[i] == 0x00 && buffer[i + 1] == 0x00 && buffer[i + 2] == 0x00 && buffer[i + 3] == 0x01) {
                index = i;
                break;
            }
        }
        return index;
    }

    private byte[] extractNalUnit() {
        int processedIndex = 0;
        int currentNalStart = -1;
        int currentNalEnd = -1;
        byte[] currentNal = null;
        byte[] buffer = mStreamBuffer.toByteArray();
        // Bytes before the first start code are dropped; with no start code at all, the whole
        // buffer is discarded.
        currentNalStart = findNextNalIndex(buffer, 0);
        if (currentNalStart == -1) {
            mStreamBuffer.reset();
        } else {
            if (currentNalStart != 0) {
                processedIndex = currentNalStart;
            }
            // Searching from start + 3 skips the current start code. Example: a 10-byte SPS unit
            // followed by 00 00 00 01 68 returns bytes 0..9 and keeps the buffer from index 10.
            currentNalEnd = findNextNalIndex(buffer, currentNalStart + 3);
            // Without a following start code the unit may be incomplete: null is returned and the
            // bytes from its start are kept until more data arrives.
            if (currentNalEnd != -1) {
                currentNal = new byte[currentNalEnd - currentNalStart];
                System.arraycopy(buffer, currentNalStart, currentNal, 0, (currentNalEnd - currentNalStart));
                processedIndex = currentNalEnd;
            }
            // keep the unprocessed remainder for the next call
            mStreamBuffer.reset();
            if (buffer.length > processedIndex) {
                mStreamBuffer.write(buffer, processedIndex, buffer.length - processedIndex);
            }
        }
        return currentNal;
    }

}
