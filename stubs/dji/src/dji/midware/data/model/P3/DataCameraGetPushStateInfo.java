// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetPushStateInfo {
    private static final DataCameraGetPushStateInfo INSTANCE = new DataCameraGetPushStateInfo();
    public DataCameraGetPushStateInfo.CameraType getCameraType() { return null; }
    public boolean getFastPlayBackEnabled() { return false; }
    public int getFastPlayBackTime() { return 0; }
    public static DataCameraGetPushStateInfo getInstance() { return INSTANCE; }
    public DataCameraGetMode.MODE getMode() { return null; }
    public boolean getSDCardInsertState() { return false; }
    public enum CameraType {
        DJICameraTypeFC220, DJICameraTypeFC220S;
    }
}
