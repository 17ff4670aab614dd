/*
 * Wraps a RawBroadcaster and feeds it video through a pipeline that beginBroadcasting builds.
 * Enqueued buffers go to an H264StreamParser, which passes parsed data to McH264Decoder, whose
 * output is chained to NV12toNV21, which calls back onFrame. onFrame thins frames to the
 * configured rate, hands each kept frame to the H264Encoder and answers any pending snapshot
 * request with the same bytes. Recording requests, statistics, location and chat calls are
 * forwarded to the RawBroadcaster. beginBroadcasting must run before enqueueVideoData and
 * endBroadcasting, because both use the stages it creates.
 */
package com.elvenia.mobileapp.lib.broadcaster;

import android.content.SharedPreferences;
import android.location.Location;
import android.media.MediaFormat;
import android.os.Handler;

import com.elvenia.mobileapp.lib.broadcaster.Model.ServerRecording;
import com.elvenia.mobileapp.lib.codec.AMREncoder;
import com.elvenia.mobileapp.lib.codec.H264Encoder;
import com.elvenia.mobileapp.lib.codec.JPEGEncoder;
import com.elvenia.mobileapp.lib.codec.McH264Decoder;
import com.elvenia.mobileapp.lib.colorspaceconverter.NV12toNV21;
import com.elvenia.mobileapp.lib.data.IMediaBuffer;
import com.elvenia.mobileapp.lib.data.MediaBuffer;
import com.elvenia.mobileapp.lib.parser.H264StreamParser;
import com.elvenia.mobileapp.lib.parser.IH264IFrameProvider;

import java.io.IOException;

import rx.Observable;
import rx.Subscriber;

/**
 * Implements the broadcasting of data
 *
 * Decodes incoming H264 video, re-encodes the frames and hands them to a raw broadcaster.
 */
public class H264Broadcaster extends BaseBroadcaster implements IBroadcaster, NV12toNV21.FrameListener {

    private static final String    LOG_TAG                  = H264Broadcaster.class.getSimpleName();
    private static final boolean   VERBOSE                  = false;

    private RawBroadcaster mRawBroadcaster;
	private H264StreamParser mH264StreamParser;                  //Parses out NAL units from the H264 stream
    private McH264Decoder mMcH264Decoder;                                     // Decodes H264 bytes to NV12
    private NV12toNV21 mColorSpaceConverter;                             // Converts NV12 to NV21
    private H264Encoder mH264Encoder = H264Encoder.getInstance();
    private JPEGEncoder mJPEGEncoder = JPEGEncoder.getInstance();
    private AMREncoder mAmrEncoder = AMREncoder.getInstance();
    /**
     * Timestamp of the last frame kept by onFrame; it starts at 0, so the first frame with a
     * timestamp above the delta is kept.
     */
    private long mLastReceivedFrame = 0;
    /**
     * Minimum gap between kept frames, in the same units as buffer timestamps; 0, the default,
     * turns throttling off.
     */
    private int mFrameDeltaUSec = 0;
    private boolean mHasViewer = false;

    Subscriber<byte[]> mSnapshotSubscriber;
    public final Observable<byte[]> mSnapshotObservable = Observable.create(
            new Observable.OnSubscribe<byte[]>() {
                @Override
                public void call(Subscriber subscriber) {
                    // Only one snapshot request is held at a time; a new subscription replaces an
                    // earlier unanswered one, which then never receives a frame.
                    mSnapshotSubscriber = subscriber;
                }
            }
    );

    public H264Broadcaster(
        Handler handler,
        SharedPreferences sharedPreferences
    ) {
        // The RawBroadcaster is created here with the same handler and preferences, and both are
        // also stored in the base class fields.
        mRawBroadcaster = new RawBroadcaster(handler, sharedPreferences);
        mObserverHandler = handler;
        mSharedPreferences = sharedPreferences;
    }

    public void configure(MediaFormat videoFormat, MediaFormat audioFormat){

    }

    public void setFramerate(int fps){
        if (fps > 0) {
            // Example: fps 30 gives 1000000 / 30 = 33333, minus 2000 = 31333; the 2000 slack lets
            // frames arriving slightly early still pass. A value of zero or below leaves the
            // previous delta unchanged.
            mFrameDeltaUSec = (1000000 / fps) - 2000;
        }
    }

    /**
     * Begin broadcasting
     */
    public void beginBroadcasting(
            String simplePass,
            int videoEncoding,
            int audioEncoding,
            long recordFrom,
            boolean recordAudio,
            boolean recordAttachments,
            boolean recordChat,
            boolean recordGPS,
            IH264IFrameProvider h264IFrameProvider
    ) throws IOException {
        // Each broadcast gets new pipeline stages, each given state 1 here; endBroadcasting gives
        // them state 0 and drops them.
        mH264StreamParser = new H264StreamParser(h264IFrameProvider);
        mH264StreamParser.setState(1);
        mMcH264Decoder = new McH264Decoder();
        mMcH264Decoder.setState(1);
        mColorSpaceConverter = new NV12toNV21();
        mColorSpaceConverter.setState(1);

        // Wiring order: parser to decoder, decoder to converter, converter to this object's
        // onFrame.
        mH264StreamParser.registerH264ParsedStreamObserver(mMcH264Decoder);
        mMcH264Decoder.chainCodec(mColorSpaceConverter);
        mColorSpaceConverter.SetFrameListener(this);
        // The RawBroadcaster receives RtpBroadcaster.gSystemTime in place of recordFrom and always
        // true for attachments; the frame provider goes only to the parser.
        mRawBroadcaster.beginBroadcasting(
                simplePass,
                videoEncoding,
                audioEncoding,
                RtpBroadcaster.gSystemTime,
                recordAudio,
                true,
                recordChat,
                recordGPS
        );
    }

	/**
	 * Shutdown the broadcaster.
	 */
    public void endBroadcasting() {
        // The parser stops feeding the decoder before the stages are stopped. Once the fields are
        // nulled, beginBroadcasting must run again before enqueueVideoData or another
        // endBroadcasting.
        mH264StreamParser.unRegisterH264ParsedStreamObserver(mMcH264Decoder);
        mH264StreamParser.setState(0);
        mH264StreamParser = null;
        mMcH264Decoder.setState(0);
        mMcH264Decoder = null;
        // Detaching the listener stops the converter from calling onFrame during shutdown.
        mColorSpaceConverter.SetFrameListener(null);
        mColorSpaceConverter.setState(0);
        mColorSpaceConverter = null;
        mRawBroadcaster.endBroadcasting();
    }

    public void dispose() {
        // Completes the state subscribers through the base class, then disposes the wrapped
        // broadcaster.
        super.dispose();
        mRawBroadcaster.dispose();
    }

    public void setHasViewer(boolean hasViewerFlag) {
        mHasViewer = hasViewerFlag;
        // The flag is also pushed to the video and audio encoders.
        mH264Encoder.hasViewer(mHasViewer);
        mAmrEncoder.hasViewer(mHasViewer);
    }

    public boolean getHasViewer() {
        return mHasViewer;
    }

    /**
     * Asks the server to discard the recording
     */
    public void sendDiscardRecordRequest() {
        mRawBroadcaster.SendDiscardRecordRequest();
    }

    /**
     * Asks the server to start recording upcoming broadcast
     */
    public void sendRecordRequest() {
        mRawBroadcaster.SendRecordRequest();
    }

    public void sendStopRecordRequest(String name, String desc, String tags) {
        mRawBroadcaster.SendStopRecordRequest(name,desc,tags);
    }


    public Observable<byte[]> getSnapshotProvider(){
        return mSnapshotObservable;
    }

    /**
     * Audio buffers are accepted and ignored.
     */
    public void enqueueAudioData(MediaBuffer mediaBuffer){
    }
    public void enqueueVideoData(MediaBuffer mediaBuffer){
        // Valid only between beginBroadcasting and endBroadcasting, while the parser exists.
        mH264StreamParser.enqueueMediaBuffer(mediaBuffer);
    }
    public int getByteSent(){
        return mRawBroadcaster.getByteSent();
    }
    public int getByteReceived(){
        return mRawBroadcaster.getByteReceived();
    }
    public int getError(){
        // Reads the raw broadcaster's gError field directly.
        return mRawBroadcaster.gError;
    }
    public ServerRecording getServerRecording(int index){
        return mRawBroadcaster.getServerRecording(index);
    }
    public int getNumServerRec(){
        return mRawBroadcaster.getNumServerRec();
    }
    public void clearServerRec(){
        mRawBroadcaster.clearServerRec();
    }
    public void updateLocation(Location location){
        mRawBroadcaster.updateLocation(location);
    }
    public void sendChatMessage(String message) {
        mRawBroadcaster.sendChatMessage(message);
    }

	@Override
	public void onFrame(IMediaBuffer buffer){
        long thisFrame = buffer.getTimestamp();
        // Drop frames arriving faster than the configured framerate
        if (thisFrame > (mLastReceivedFrame + mFrameDeltaUSec) || mFrameDeltaUSec == 0) {
            mLastReceivedFrame = thisFrame;
            mH264Encoder.encode((byte[]) buffer.getData());


            // Only kept frames answer a snapshot; the subscriber gets the same bytes the encoder
            // got, is completed, and is cleared, so each subscription gets one frame.
            if (mSnapshotSubscriber != null) {
                mSnapshotSubscriber.onNext((byte[]) buffer.getData());
                mSnapshotSubscriber.onCompleted();
                mSnapshotSubscriber = null;
            }
        }
	}

    public long getLastSnapshotTS(){
        // The timestamp comes from the JPEGEncoder, not from the snapshot path in onFrame.
        return mJPEGEncoder.getLastTS();
    }
}
