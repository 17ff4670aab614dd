// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

import dji.midware.callback.DataCallback;

public class SimulatorHeartbeat {
    private static final SimulatorHeartbeat INSTANCE = new SimulatorHeartbeat();
    public static SimulatorHeartbeat getInstance() { return INSTANCE; }
    public SimulatorHeartbeat setControl(int a0) { return this; }
    public void start(DataCallback a0) {}
}
