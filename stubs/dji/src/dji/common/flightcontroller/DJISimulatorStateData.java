// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.flightcontroller;

public class DJISimulatorStateData {
    public void setFlying(boolean a0) {}
    public Object setLatitude(double a0) { return null; }
    public Object setLongitude(double a0) { return null; }
    public void setMotorsOn(boolean a0) {}
    public void setPitch(float a0) {}
    public void setPositionX(float a0) {}
    public void setPositionY(float a0) {}
    public void setPositionZ(float a0) {}
    public void setRoll(float a0) {}
    public void setYaw(float a0) {}
}
