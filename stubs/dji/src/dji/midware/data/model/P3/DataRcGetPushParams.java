// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataRcGetPushParams {
    private static final DataRcGetPushParams INSTANCE = new DataRcGetPushParams();
    public float getBandWidth() { return 0; }
    public static DataRcGetPushParams getInstance() { return INSTANCE; }
    public int getMode() { return 0; }
}
