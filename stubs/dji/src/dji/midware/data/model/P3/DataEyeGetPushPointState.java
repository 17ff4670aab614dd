// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataEyeGetPushPointState {
    public Object getAxisX() { return null; }
    public Object getAxisY() { return null; }
    public Object getAxisZ() { return null; }
    public DataEyeGetPushPointState.TragetMode getTragetMode() { return null; }
    public static class PointMode {
        public static DataEyeGetPushPointState.TragetMode HIDE;
    }
    public static class TragetMode {
        public int value() { return 0; }
    }
}
