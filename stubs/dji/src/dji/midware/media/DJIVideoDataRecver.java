// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.media;

/**
 * Receives the product's raw H.264 video from the link and hands it to the one listener set.
 */
public class DJIVideoDataRecver {
    public interface VideoDataListener {
        default void onReceive(byte[] buffer, int size) {}
        default void onVideoRecv(byte[] buffer, int size) {}
    }

    private static final DJIVideoDataRecver INSTANCE = new DJIVideoDataRecver();
    private volatile boolean needRawVideoData;
    private volatile VideoDataListener listener;

    public static DJIVideoDataRecver getInstance() { return INSTANCE; }
    public void setNeedRawVideoData(boolean need) { needRawVideoData = need; }
    public void setVideoDataListener(boolean raw, VideoDataListener listener) { this.listener = listener; }

    /** Called by the link with each chunk of the stream; dropped while no raw data is wanted. */
    public void onVideoRecv(byte[] buffer, int size) {
        VideoDataListener l = listener;
        if (needRawVideoData && l != null) {
            l.onVideoRecv(buffer, size);
            l.onReceive(buffer, size);
        }
    }
}
