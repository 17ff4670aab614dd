// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataCameraActiveStatus {
    private static final DataCameraActiveStatus INSTANCE = new DataCameraActiveStatus();
    public static DataCameraActiveStatus getInstance() { return INSTANCE; }
    public String getSN() { return null; }
}
