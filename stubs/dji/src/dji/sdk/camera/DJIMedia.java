// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.camera;

public class DJIMedia {
    public DJIMedia.MediaType mFileType;
    public int getId() { return 0; }
    public enum MediaType {
        M4V, MOV, MP4;
    }
    public enum VideoPlaybackStatus {
        Paused, Playing, Stopped;
    }
}
