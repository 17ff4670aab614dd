// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public enum DJIGoHomeStatus {
    AutoFlyToHomePoint, Completion, GoDownToGround, GoUpToHeight, None;
    public static DJIGoHomeStatus find(int value) { return value >= 0 && value < values().length ? values()[value] : null; }
}
