// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.CameraCommands;

public class CameraParamSetter {
    public CameraParamSetter setKey(CameraCommands.SettingKey a0) { return this; }
    public CameraParamSetter setKeyName(String a0) { return this; }
    public CameraParamSetter setValue(int a0) { return this; }
    public void start(DataCallback a0) {}
}
