// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataFlycDownloadWayPointMissionMsg {
    private static final DataFlycDownloadWayPointMissionMsg INSTANCE = new DataFlycDownloadWayPointMissionMsg();
    public static DataFlycDownloadWayPointMissionMsg getInstance() { return INSTANCE; }
    public int getWayPointCount() { return 0; }
    public boolean isGetted() { return false; }
    public void start(DataCallback a0) {}
}
