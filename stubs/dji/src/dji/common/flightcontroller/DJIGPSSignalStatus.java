// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public class DJIGPSSignalStatus {
    public static Object find(int a0) { return null; }
}
