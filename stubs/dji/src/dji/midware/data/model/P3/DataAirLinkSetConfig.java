// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataAirLinkSetConfig {
    public void set(DataAirLinkSetConfig.Setting a0, int a1) {}
    public void start(DataCallback a0) {}
    public static class Setting {
    }
}
