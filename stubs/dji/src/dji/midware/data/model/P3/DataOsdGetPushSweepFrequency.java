// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataOsdGetPushSweepFrequency {
    private static final DataOsdGetPushSweepFrequency INSTANCE = new DataOsdGetPushSweepFrequency();
    public static DataOsdGetPushSweepFrequency getInstance() { return INSTANCE; }
    public int[] getSignalList() { return null; }
}
