// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataFlycGetPushWayPointMissionCurrentEvent {
    private static final DataFlycGetPushWayPointMissionCurrentEvent INSTANCE = new DataFlycGetPushWayPointMissionCurrentEvent();
    public int getEventType() { return 0; }
    public int getFinishIncidentIsRepeat() { return 0; }
    public static DataFlycGetPushWayPointMissionCurrentEvent getInstance() { return INSTANCE; }
}
