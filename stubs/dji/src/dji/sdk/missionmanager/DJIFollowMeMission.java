// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.missionmanager;

import dji.common.error.DJIMissionManagerError;

public class DJIFollowMeMission extends DJIMission {
    public enum DJIFollowMeMissionExecutionState {
        ;
        public static Object find(Object a0) { return null; }
    }
    public static class DJIFollowMeMissionStatus extends DJIMission.DJIMissionProgressStatus {
        public DJIFollowMeMissionStatus() {}
        public DJIFollowMeMissionStatus(Object a0, float a1, DJIMissionManagerError a2) {}
    }
}
