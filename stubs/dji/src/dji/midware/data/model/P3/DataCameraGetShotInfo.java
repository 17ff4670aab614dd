// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class DataCameraGetShotInfo {
    private static final DataCameraGetShotInfo INSTANCE = new DataCameraGetShotInfo();
    public int getHardVersion() { return 0; }
    public static DataCameraGetShotInfo getInstance() { return INSTANCE; }
    public int getMemberId() { return 0; }
    public int getModelId() { return 0; }
    public String getName() { return null; }
    public void start(DataCallback a0) {}
}
