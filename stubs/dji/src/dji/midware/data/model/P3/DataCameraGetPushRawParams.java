// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetPushRawParams {
    private static final DataCameraGetPushRawParams INSTANCE = new DataCameraGetPushRawParams();
    public long getAvailableCapacity() { return 0; }
    public int getDiskAvailableTime() { return 0; }
    public Object getDiskCapacity() { return null; }
    public Object getDiskStatusValue() { return null; }
    public int getFps() { return 0; }
    public static DataCameraGetPushRawParams getInstance() { return INSTANCE; }
    public int getResolution() { return 0; }
    public boolean isDiskConnected() { return false; }
}
