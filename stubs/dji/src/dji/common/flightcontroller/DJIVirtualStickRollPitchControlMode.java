// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public class DJIVirtualStickRollPitchControlMode {
    public static Object Angle;
    public static Object Velocity;
    public int value() { return 0; }
}
