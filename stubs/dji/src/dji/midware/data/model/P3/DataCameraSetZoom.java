// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataCameraSetZoom {
    public DataCameraSetZoom setCommand(Object a0, Object a1, int a2, int a3) { return this; }
    public void start(DataCallback a0) {}
    public static class ZoomCommandType {
        public static Object SETZOOM;
    }
    public static class ZoomSpeed {
        public static Object MID;
    }
}
