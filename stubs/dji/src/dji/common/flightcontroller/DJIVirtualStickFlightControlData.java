// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public class DJIVirtualStickFlightControlData {
    private float verticalThrottle;
    private float yaw;
    public float getPitch() { return 0; }
    public float getRoll() { return 0; }
    public float getVerticalThrottle() { return verticalThrottle; }
    public float getYaw() { return yaw; }
    public void setVerticalThrottle(float verticalThrottle) { this.verticalThrottle = verticalThrottle; }
    public void setYaw(float yaw) { this.yaw = yaw; }
}
