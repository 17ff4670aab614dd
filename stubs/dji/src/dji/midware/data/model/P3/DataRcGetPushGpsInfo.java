// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataRcGetPushGpsInfo {
    private static final DataRcGetPushGpsInfo INSTANCE = new DataRcGetPushGpsInfo();
    public static DataRcGetPushGpsInfo getInstance() { return INSTANCE; }
    public double getLatitude() { return 0; }
    public double getLongitude() { return 0; }
}
