// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataCommonGetVersion {
    public String getFirmVer(String a0) { return null; }
    public Object setDeviceType(Object a0) { return null; }
    public void start(DataCallback a0) {}
}
