// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataGimbalGetPushParams {
    private static final DataGimbalGetPushParams INSTANCE = new DataGimbalGetPushParams();
    public static DataGimbalGetPushParams getInstance() { return INSTANCE; }
    public DataGimbalControl.MODE getMode() { return null; }
    public int getPitch() { return 0; }
    public float getRoll() { return 0; }
    public float getYaw() { return 0; }
    public float getYawAngle() { return 0; }
}
