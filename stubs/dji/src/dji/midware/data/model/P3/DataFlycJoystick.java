// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataFlycJoystick {
    private static final DataFlycJoystick INSTANCE = new DataFlycJoystick();
    public static DataFlycJoystick getInstance() { return INSTANCE; }
    public void setFlag(byte a0) {}
    public void setPitch(float a0) {}
    public void setRoll(float a0) {}
    public DataFlycJoystick setThrottle(float a0) { return this; }
    public void setYaw(float a0) {}
    public Object start() { return null; }
}
