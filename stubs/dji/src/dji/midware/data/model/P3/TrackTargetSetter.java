// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class TrackTargetSetter {
    public TrackTargetSetter setPoint(float a0, float a1) { return this; }
    public TrackTargetSetter setTargetType(Object a0) { return this; }
    public void start(DataCallback a0) {}
    public static class TargetType {
        public static Object CONCERN;
    }
}
