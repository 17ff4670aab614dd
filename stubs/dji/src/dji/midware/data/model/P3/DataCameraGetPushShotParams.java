// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetPushShotParams {
    private static final DataCameraGetPushShotParams INSTANCE = new DataCameraGetPushShotParams();
    public int getExposureCompensation() { return 0; }
    public ExposureModeSetter.ExposureMode getExposureMode() { return null; }
    public DataCameraGetImageSize.RatioType getImageRatio() { return null; }
    public static DataCameraGetPushShotParams getInstance() { return INSTANCE; }
    public boolean isAELock() { return false; }
}
