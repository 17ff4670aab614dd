// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetPushCurPanoFileName {
    public long getCreateTime() { return 0; }
    public int getCurSavedNumber() { return 0; }
    public int getCurTakenNumber() { return 0; }
    public int getIndex() { return 0; }
    public int getTotalNumber() { return 0; }
}
