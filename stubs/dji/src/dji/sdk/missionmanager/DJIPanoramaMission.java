// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.missionmanager;

public class DJIPanoramaMission extends DJIMission {
    public DJIPanoramaMission() {}
    public DJIPanoramaMission(Object a0) {}
    public static class DJIPanoramaMissionStatus extends DJIMission.DJIMissionProgressStatus {
        public int getCurrentShotNumber() { return 0; }
        public void setCurSavedNumber(int a0) {}
        public void setCurTakenNumber(int a0) {}
        public void setTotalNumber(int a0) {}
    }
    public static class DJIPanoramaMode {
        public static Object Unknown;
    }
}
