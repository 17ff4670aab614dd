// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class TrackStopSetter {
    public TrackStopSetter setStopType(Object a0) { return this; }
    public void start(DataCallback a0) {}
    public static class StopType {
        public static Object STOP;
    }
}
