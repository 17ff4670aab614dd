// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataCameraVideoControl {
    private static final DataCameraVideoControl INSTANCE = new DataCameraVideoControl();
    public static DataCameraVideoControl getInstance() { return INSTANCE; }
    public DataCameraVideoControl setControlType(Object a0) { return this; }
    public DataCameraVideoControl setProgress(int a0) { return this; }
    public void start(DataCallback a0) {}
    public static class ControlType {
        public static Object Pause;
        public static Object Start;
        public static Object StepTo;
        public static Object Stop;
    }
}
