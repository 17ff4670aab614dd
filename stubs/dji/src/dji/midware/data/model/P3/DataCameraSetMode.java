// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;
import dji.midware.interfaces.CallbackReceiver;

public class DataCameraSetMode {
    private static final DataCameraSetMode INSTANCE = new DataCameraSetMode();
    public static DataCameraSetMode getInstance() { return INSTANCE; }
    public DataCameraSetMode setMode(DataCameraGetMode.MODE a0) { return this; }
    public void start(DataCallback a0) {}
    public void start(CallbackReceiver a0) {}
}
