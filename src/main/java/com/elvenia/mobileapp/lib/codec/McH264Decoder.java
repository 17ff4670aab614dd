/*
 * Decodes an H.264 stream with Android's MediaCodec, either rendering frames to a Surface or
 * handing copied output bytes to a FrameListener and a chained codec. onThreadStateActivate must
 * run first to create the codec and bind its callbacks to a dedicated HandlerThread. The parser's
 * SPS/PPS then drive configure, which builds the input format from the SPS resolution and starts
 * the codec. Access units from the parser are stamped with elapsed wall-clock time and queued, and
 * the input callback drains that shared queue under the object's monitor. decode is a separate
 * synchronous path that feeds the codec and polls for output itself.
 */
package com.elvenia.mobileapp.lib.codec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.view.Surface;

import com.google.gson.Gson;
import com.elvenia.mobileapp.lib.data.IMediaBuffer;
import com.elvenia.mobileapp.lib.data.MediaBuffer;
import com.elvenia.mobileapp.lib.parser.IH264ParsedStreamObserver;
import com.elvenia.mobileapp.lib.utilities.Size;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

@SuppressWarnings("all")
public class McH264Decoder extends AbstractFilter implements
        IH264ParsedStreamObserver {
    /**
     * Wall-clock base set when configure runs; timestamps here are (now - startMs) milliseconds
     * times 1000, so a unit arriving 40 ms later gets 40000 microseconds.
     */
    long startMs;
    HandlerThread mDecoderHandlerThread = null;
    Handler mDecoderCallbackHandler = null;
    private static final String LOG_TAG = McH264Decoder.class.getSimpleName();
    /**
     * Queue cap checked in enqueueMediaBuffer: once more than this many buffers wait, the oldest
     * is dropped before the new one is added.
     */
    private static final int MAX_QUEUE_SIZE = 10;
    private static final boolean VERBOSE = false;
    private String MIME_TYPE = "video/avc";
    private FrameListener frameListener;
    private long PTS;


    @Override
    protected String getLogTag() {
        return LOG_TAG;
    }

    public interface FrameListener {
        void onFrame(byte[] data, int length);
    }

    // decoder related members
    private boolean mInitialized = false;

    private MediaCodec mDecoder;            /* mediacodec decoder */
    /**
     * Must be set through setSurface before configure, because configure hands it to the codec;
     * when non-null, output buffers are rendered instead of copied.
     */
    private Surface mSurface = null;

    // creates the codec on the handler's looper thread so its callbacks arrive there
    static class CallbackHandler extends Handler {
        private MediaCodec.Callback mCallback;
        private String mMime;
        private boolean mEncoder;
        private boolean mSetDone;
        private MediaCodec mCodec;

        CallbackHandler(Looper l) {
            super(l);
        }

        /**
         * Runs on the looper thread, so the codec and its callback registration belong to that
         * thread; an IOException leaves mCodec null but still sets mSetDone so the waiter is
         * released.
         */
        @Override
        public void handleMessage(Message msg) {
            try {
                if (mEncoder) {
                    mCodec = MediaCodec.createEncoderByType(mMime);
                } else {
                    mCodec = MediaCodec.createDecoderByType(mMime);
                }
                mCodec.setCallback(mCallback);
            } catch (IOException x) {
                /* fall through */
            }

            synchronized (this) {
                mSetDone = true;
                notifyAll();
            }
        }

        /**
         * Posts the creation message and blocks the caller until handleMessage sets mSetDone, so
         * getCodec returns the codec, or null on failure, only after creation has finished;
         * interrupts during the wait are swallowed and the loop keeps waiting.
         */
        void create(boolean encoder, String mime, MediaCodec.Callback callback) {
            mEncoder = encoder;
            mMime = mime;
            mCallback = callback;
            mSetDone = false;

            sendEmptyMessage(0);
            synchronized (this) {
                while (!mSetDone) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                }
            }
        }

        MediaCodec getCodec() {
            return mCodec;
        }
    }

    ;
    /**
     * Only used below API 23, where setCallback has no Handler parameter.
     */
    private CallbackHandler mVideoDecoderHandler = null;

    @Override
    public void onAccessUnitAvailable(IMediaBuffer aBuffer) {
        // Units arriving before configure has started the codec are dropped, since no input format
        // exists yet.
        if (mInitialized) {
            long pts = (System.currentTimeMillis() - startMs) * 1000;
            aBuffer.setTimestamp(pts);
            enqueueMediaBuffer(aBuffer);
        }
    }

    @Override
    public void onCodecConfigDataAvailable(byte[] sps, byte[] pps) {
        // Only the first SPS/PPS pair configures the codec; later pairs are ignored once
        // mInitialized is true.
        if (!mInitialized) {
            // prepare byte buffer for codec configuration  - sps and pps
            byte[] sps_without_prefix = Arrays.copyOfRange(sps, 4, sps.length);
            // The copy drops the first four bytes of sps, and the parser then starts at bit 8,
            // skipping one more byte, before reading profile_idc; csd-0 below still receives the
            // full unmodified sps.
            NALStream stream = new NALStream(sps_without_prefix);
            SequenceParameterSet parameterSet = NALStream
                    .ParseSequenceParameterSet(stream);
            // Width and height come from the parsed SPS, so the format matches the stream itself.
            Size size = parameterSet.calculateResolution();
            mInputFormat = MediaFormat.createVideoFormat(MIME_TYPE,
                    size.getWidth(), size.getHeight());
            mInputFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
            mInputFormat.setByteBuffer("csd-0", ByteBuffer.wrap(sps));
            mInputFormat.setByteBuffer("csd-1", ByteBuffer.wrap(pps));
            // configure reads the mInputFormat field rather than its argument, so the field must
            // be assigned before this call.
            configure(mInputFormat);
        }
    }

    // implementation of class abstract methods

    @Override
    protected boolean onThreadStateActivate() {
        boolean retVal;
        // set a handler for getting callback in background thread
        try {
            // A dedicated thread owns the callback looper, so codec callbacks, including the
            // blocking input callback, never run on the caller's thread.
            mDecoderHandlerThread = new HandlerThread("DecoderCallbackHandler");
            mDecoderHandlerThread.start();
            // From API 23 setCallback accepts a Handler directly; older levels need the codec
            // created on the looper thread through CallbackHandler.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                mDecoderCallbackHandler = new Handler(mDecoderHandlerThread.getLooper());
                mDecoder = MediaCodec.createDecoderByType(MIME_TYPE);
                mDecoder.setCallback(mMediaCodecCallbacks, mDecoderCallbackHandler);
            } else {/* callbacks should happen via a handler instance on same thread
            */
                mVideoDecoderHandler = new CallbackHandler(mDecoderHandlerThread.getLooper());
                mVideoDecoderHandler.create(false, MIME_TYPE, mMediaCodecCallbacks);
                mDecoder = mVideoDecoderHandler.getCodec();
            }
            // False when codec creation failed in the CallbackHandler path, which reports failure
            // only by leaving the codec null.
            retVal = mDecoder != null;
        } catch (IOException x) {
            x.getMessage();
            retVal = false;
        }
        return retVal;
    }

    @Override
    protected boolean onThreadStateInactive() {
        // The finally block stops and releases the codec and quits the callback thread whether or
        // not interrupt throws, and both exits return true.
        try {
            interrupt();
        } catch (Exception e) {
            return  true;
        } finally {
            if (mDecoder != null) {
                mDecoder.stop();
                mDecoder.release();
            }
            if (mDecoderHandlerThread != null) {
                mDecoderHandlerThread.quitSafely();
                mDecoderHandlerThread = null;
            }
            // Cleared so a later configure returns false instead of touching a released codec.
            mDecoder = null;
        }
        return true;
    }

    @Override
    public boolean configure(MediaFormat inputFormat) {
        // Returns false when onThreadStateActivate has not created the codec.
        if (mDecoder == null) {
            return false;
        }
        try {
            // configure decoder
            startMs = System.currentTimeMillis();
            // Passes mSurface at this point, so the surface must be set before the call to take
            // effect.
            mDecoder.configure(mInputFormat, mSurface, null, 0);
        } catch (MediaCodec.CodecException e) {
            e.getDiagnosticInfo();
            // A configuration failure returns the current flag, false unless an earlier configure
            // already succeeded, and skips start for this call.
            return mInitialized;
        }

        // Read before start; onOutputFormatChanged later replaces it with the format the codec
        // reports.
        mOutputFormat = mDecoder.getOutputFormat();
        new StringBuilder("Input format = ").append(new Gson().toJson(mInputFormat));

        new StringBuilder("Output format = ").append(new Gson().toJson(mOutputFormat));

        // start decoder
        mDecoder.start();
        // Set only after start; it gates both onAccessUnitAvailable and decode.
        mInitialized = true;
        return mInitialized;
    }

    @Override
    public MediaFormat getOutputFormat() {
        return mOutputFormat;
    }

    @Override
    public synchronized boolean enqueueMediaBuffer(IMediaBuffer aData) {
        // Drop-oldest policy: at 11 queued buffers the head is removed first, so this method never
        // grows the queue past 11; being synchronized, it shares the monitor with the input
        // callback.
        if (mMediaBufferQueue.size() > MAX_QUEUE_SIZE) {
            dequeueMediaBuffer();
        }
        return super.enqueueMediaBuffer(aData);
    }

    public void setSurface(Surface surface) {
        mSurface = surface;
    }

    public void SetFrameListener(FrameListener frameListener) {
        this.frameListener = frameListener;
    }


    /**
     * Pairs a codec input buffer index with its ByteBuffer for mCodecInputBuffersQueue.
     */
    private class MediaCodecBuffer {
        private int mBufferId;
        private ByteBuffer mBuffer;

        MediaCodecBuffer(int aBufferId, ByteBuffer aBuffer) {
            mBufferId = aBufferId;
            mBuffer = aBuffer;
        }
    }


    /**
     * Callbacks run on mDecoderHandlerThread and share the media buffer queue with
     * enqueueMediaBuffer through the McH264Decoder monitor.
     */
    public class MediaCodecCallbacks extends MediaCodec.Callback {
        // // //  implementation of google mediacodec callbacks// // // //
        /*
        * raw data will be available in this callback
        * read data from queue and send to mediacodec
        * */
        @Override
        public void onInputBufferAvailable(MediaCodec codec, int inputBufferId) {
            ByteBuffer inputBuffer = null;
            try {
                // If the codec is in a bad state this throws, and the callback returns without
                // queuing anything for this index.
                inputBuffer = mDecoder.getInputBuffer(inputBufferId);
            } catch (IllegalStateException e) {
                handleIllegalStateException(e);
                return;
            }

            synchronized (McH264Decoder.this) {
                /*
                * check whether new buffer in queue
                * if exists, copy it
                * no buffer available, wait for data
                * */
                try {
                    if (mMediaBufferQueue.size() <= 0) {
                        // Waiting releases the monitor so enqueueMediaBuffer can add data, but it
                        // also blocks the callback thread, so no other codec callback is delivered
                        // until it resumes.
                        McH264Decoder.this.wait();
                    }
                    // we have buffer in queue, clear the input buffer for new foramt
                    inputBuffer.clear();  // clear, so we can add new
                    // The casts require a MediaBuffer whose data is a byte[]; its first getSize()
                    // bytes are copied into the codec buffer.
                    final MediaBuffer incomingData = (MediaBuffer) dequeueMediaBuffer();
                    inputBuffer.put((byte[]) incomingData.getData(), 0, incomingData.getSize());
                    try {
                        // Timestamp and flags are the ones set on arrival, so the PTS is the
                        // elapsed time stamped in onAccessUnitAvailable.
                        mDecoder.queueInputBuffer(
                                inputBufferId, 0, incomingData.getSize(), incomingData.getTimestamp(), incomingData.getFlags()
                        );
                    } catch (Exception exception) {
                    }
                    // Released after the copy whether queueInputBuffer succeeded or its exception
                    // was swallowed, since the bytes already live in the codec buffer.
                    incomingData.releaseBuffer();
                } catch (InterruptedException ie) {  // the wait call can be interrupted
                    ie.printStackTrace();
                }
            }
        }

        /*
        * output yuv data will be available in this callback
        * release the given buffer if not needed
        * */
        @Override
        public void onOutputBufferAvailable(MediaCodec codec, int outputBufferId,
                                            MediaCodec.BufferInfo info) {
            try {
                // With a surface the frame is rendered and never copied, so neither the listener
                // nor the chained codec sees it.
                if (mSurface != null) {
                    mDecoder.releaseOutputBuffer(outputBufferId, /* render */true);
                    return;
                }
                ByteBuffer outputBuffer = mDecoder.getOutputBuffer(outputBufferId);
                mDecoder.getOutputFormat(outputBufferId);
                // Copies the frame into a Java array and returns the buffer to the codec before
                // notifying, so listeners hold data the codec can no longer overwrite.
                byte[] outData = new byte[outputBuffer.remaining()];
                outputBuffer.get(outData);
                mDecoder.releaseOutputBuffer(outputBufferId, false);
                if (frameListener != null)
                    frameListener.onFrame(outData, outData.length);
                // enqueue produced data at sink codec
                if (mChainedCodec != null) {
                    // The chained codec receives the decoder's own presentation time and flags for
                    // the frame.
                    mChainedCodec.enqueueMediaBuffer(
                            new MediaBuffer(
                                    /* data = */ outData,
                                    /* offset = */ 0,
                                    /* timestamp = */info.presentationTimeUs,
                                    /* duration = */0,
                                    /* flags = */ info.flags));
                }
            } catch (IllegalStateException e) {
                handleIllegalStateException(e);
            }
        }

        @Override
        public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
            // Replaces the format read in configure; getOutputFormat returns this from now on.
            mOutputFormat = format;
            new StringBuilder("Output format = ").append(new Gson().toJson(mOutputFormat));
        }


        @Override
        public void onError(MediaCodec codec, MediaCodec.CodecException e) {
            e.getDiagnosticInfo();
        }
        // // // // /callbacks ends /// /// /// /// ///
    }

    // // // // handler keeper
    private MediaCodecCallbacks mMediaCodecCallbacks = new MediaCodecCallbacks();

    private void handleIllegalStateException(IllegalStateException e) {
        if (e instanceof MediaCodec.CodecException) {
            MediaCodec.CodecException codecException = (MediaCodec.CodecException) e;
            new StringBuilder("Exception is Recoverable = ").append(codecException.isRecoverable())
                    .append(" transient = ").append(codecException.isTransient());
        }
    }


    // init queues
    private ConcurrentLinkedQueue<MediaCodecBuffer> mCodecInputBuffersQueue
            = new ConcurrentLinkedQueue<MediaCodecBuffer>();

    /**
     * Empty; all work happens in the codec callbacks or in decode.
     */
    @Override
    public void run() {
    }

    /*
    * get output yuv at this
    * */
    private void checkForOutputFrame() {
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        // Timeout 0 makes this a non-blocking poll; negative results, such as try-again or
        // format-change codes, are ignored.
        int outputBufferId = mDecoder
                .dequeueOutputBuffer(bufferInfo, /* timeoutUs */0);
        if (outputBufferId >= 0) {
            if (mSurface == null) {
                ByteBuffer outputBuffer = null;
                outputBuffer = mDecoder.getOutputBuffer(outputBufferId);
                // if an instance of Decoder registered a Frame listener
                if (frameListener != null) {
                    byte[] outdata = new byte[outputBuffer.remaining()];
                    // duplicate() reads through its own position, so the chained codec below still
                    // finds every byte remaining in outputBuffer.
                    outputBuffer.duplicate().get(outdata);
                    frameListener.onFrame(outdata, outdata.length);
                }

                // if an instance of codec registered a chained codec
                if (mChainedCodec != null) {
                    byte[] outdata = new byte[outputBuffer.remaining()];
                    outputBuffer.get(outdata);
                    mChainedCodec.enqueueMediaBuffer(new MediaBuffer(outdata));
                }
                mDecoder.releaseOutputBuffer(outputBufferId, false);
            } else {
                mDecoder.releaseOutputBuffer(outputBufferId, /* render */true);
            }
        }
    }

    /*
    *  manually send data to decoder
    * */
    public void decode(byte[] aData, int aSize, int flags) {
        // Does nothing until configure has succeeded, so data passed earlier is lost.
        if (mInitialized) {
            while (true) {
                // wait up to 10 ms for a free input buffer; keep draining output until one is available
                int inputBufferId = mDecoder
                        .dequeueInputBuffer(10000);
                if (inputBufferId >= 0) {
                    ByteBuffer inputBuffer = mDecoder
                            .getInputBuffer(inputBufferId);

                    // Resets position and limit so the whole buffer can be refilled; aSize must
                    // fit the buffer's capacity or put throws.
                    inputBuffer.clear();
                    inputBuffer.put(aData, 0, aSize);
                    // Update decoder with new sample's properties
                    long pts = (System.currentTimeMillis() - startMs) * 1000;
                    // The timestamp is elapsed microseconds since configure, the same scale as the
                    // parser path.
                    mDecoder.queueInputBuffer(inputBufferId,
                            /* offset */0,
                            /* size */aSize,
                            /* timeUs */pts,
                            flags);
                    // Draining output after each queued input frees codec output buffers so later
                    // input buffers become available.
                    checkForOutputFrame();
                    return;
                }

                // Without a free input buffer, each 10 ms attempt polls one output buffer so the
                // codec can make progress; success is the loop's only exit.
                checkForOutputFrame();
            }
        }
    }

    // helper methods
    private synchronized boolean canProcessData() {
        // True only when both queues hold at least one entry.
        return (mCodecInputBuffersQueue.size() > 0 && mMediaBufferQueue.size() > 0);
    }
}
