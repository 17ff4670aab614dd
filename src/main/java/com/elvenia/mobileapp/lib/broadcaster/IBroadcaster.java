/*
 * Defines what callers need from a broadcaster to run a session. A session is started and stopped,
 * is fed media buffers and is told about viewers. Callers can ask the server to start, stop or
 * discard a recording. State changes and single snapshots arrive as RxJava Observables, and byte
 * counters, errors, server recordings, location and chat go through simple calls.
 */
package com.elvenia.mobileapp.lib.broadcaster;

import android.location.Location;
import android.media.MediaFormat;

import com.elvenia.mobileapp.lib.broadcaster.Model.ServerRecording;
import com.elvenia.mobileapp.lib.data.MediaBuffer;
import com.elvenia.mobileapp.lib.parser.IH264IFrameProvider;

import java.io.IOException;

import rx.Observable;

public interface IBroadcaster {
    void configure(MediaFormat videoFormat, MediaFormat audioFormat);
    void setFramerate(int fps);
    /**
     * May throw IOException while starting; the frame provider supplies the stream's key frames to
     * the parser.
     */
    void beginBroadcasting(
        String simplePass,
        int videoEncoding,
        int audioEncoding,
        long recordFrom,
        boolean recordAudio,
        boolean recordAttachments,
        boolean recordChat,
        boolean recordGPS,
        IH264IFrameProvider h264IFrameProvider
    ) throws IOException;
    void endBroadcasting();
    void dispose();
    void setHasViewer(boolean hasViewerFlag);
    boolean getHasViewer();
    void sendDiscardRecordRequest();
    void sendRecordRequest();
    void sendStopRecordRequest(String name, String desc, String tags);
    /**
     * Emits each state set after subscription; the current state is not replayed.
     */
    Observable<BaseBroadcaster.STATE> getStateProvider();
    Observable<byte[]> getSnapshotProvider();
    void enqueueAudioData(MediaBuffer mediaBuffer);
    void enqueueVideoData(MediaBuffer mediaBuffer);

    int getByteSent();
    int getByteReceived();
    int getError();
    ServerRecording getServerRecording(int index);
    int getNumServerRec();
    void clearServerRec();
    void updateLocation(Location location);
    void sendChatMessage(String message);
    long getLastSnapshotTS();
}
