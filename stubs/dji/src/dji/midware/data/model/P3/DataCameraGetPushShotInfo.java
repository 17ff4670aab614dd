// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraGetPushShotInfo extends DataCameraGetPushRawParams {
    private static final DataCameraGetPushShotInfo INSTANCE = new DataCameraGetPushShotInfo();
    public static DataCameraGetPushShotInfo getInstance() { return INSTANCE; }
    public int getMaxAperture() { return 0; }
    public int getMinAperture() { return 0; }
}
