// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataOsdGetPushConfig {
    private static final DataOsdGetPushConfig INSTANCE = new DataOsdGetPushConfig();
    public static DataOsdGetPushConfig getInstance() { return INSTANCE; }
    public boolean getIsAuto() { return false; }
    public int getMcs() { return 0; }
}
