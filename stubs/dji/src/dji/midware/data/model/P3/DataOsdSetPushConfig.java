// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataOsdSetPushConfig {
    private static final DataOsdSetPushConfig INSTANCE = new DataOsdSetPushConfig();
    public static DataOsdSetPushConfig getInstance() { return INSTANCE; }
    public DataOsdSetPushConfig setIsAuto(boolean a0) { return this; }
    public DataOsdSetPushConfig setMcs(int a0) { return this; }
    public void start(DataCallback a0) {}
}
