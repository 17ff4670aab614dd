// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class TrackControlSetter {
    public TrackControlSetter setControlType(Object a0) { return this; }
    public TrackControlSetter setSequence(short a0) { return this; }
    public void start(DataCallback a0) {}
    public static class ControlType {
        public static Object CANCEL;
        public static Object CONFIRM;
        public static Object PAUSE;
    }
}
