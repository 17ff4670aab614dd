// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class CameraModeSetter {
    private static final CameraModeSetter INSTANCE = new CameraModeSetter();
    public static CameraModeSetter getInstance() { return INSTANCE; }
    public CameraModeSetter setMode(DataCameraGetMode.MODE a0) { return this; }
    public void start(DataCallback a0) {}
}
