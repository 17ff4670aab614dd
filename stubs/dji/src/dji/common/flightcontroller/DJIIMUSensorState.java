// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public enum DJIIMUSensorState {
    BiasNormal, Calibrating, DataException, Disconnect, WarmingUp;
    public static DJIIMUSensorState find(int a0) { return a0 >= 0 && a0 < values().length ? values()[a0] : null; }
}
