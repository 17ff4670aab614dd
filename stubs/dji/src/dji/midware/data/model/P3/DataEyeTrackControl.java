// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataEyeTrackControl {
    public DataEyeTrackControl setCommand(Object a0) { return this; }
    public DataEyeTrackControl setEnabled(Boolean a0) { return this; }
    public DataEyeTrackControl setPersistent(boolean a0) { return this; }
    public DataEyeTrackControl setSpeed(Float a0) { return this; }
    public void start(DataCallback a0) {}
    public static class TrackCommand {
        public static Object TRACK_CIRCLE_Y;
        public static Object TRACK_INTELLIGENT;
    }
}
