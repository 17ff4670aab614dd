// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.missionmanager;

import dji.common.error.DJIMissionManagerError;

public class DJIHotPointMission extends DJIMission {
    public static class DJIHotPointMissionStatus extends DJIMission.DJIMissionProgressStatus {
        public DJIHotPointMissionStatus() {}
        public DJIHotPointMissionStatus(Object a0, float a1, DJIMissionManagerError a2) {}
    }
    public enum DJIHotpointMissionExecutionState {
        ;
        public static Object find(Object a0) { return null; }
    }
}
