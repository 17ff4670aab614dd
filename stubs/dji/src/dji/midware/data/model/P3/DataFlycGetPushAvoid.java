// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataFlycGetPushAvoid {
    private static final DataFlycGetPushAvoid INSTANCE = new DataFlycGetPushAvoid();
    public static DataFlycGetPushAvoid getInstance() { return INSTANCE; }
    public boolean isVisualSensorEnable() { return false; }
    public boolean isVisualSensorWork() { return false; }
}
