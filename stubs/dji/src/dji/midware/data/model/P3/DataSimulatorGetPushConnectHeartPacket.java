// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.midware.data.model.P3;

public class DataSimulatorGetPushConnectHeartPacket {
    private static final DataSimulatorGetPushConnectHeartPacket INSTANCE = new DataSimulatorGetPushConnectHeartPacket();
    public static DataSimulatorGetPushConnectHeartPacket getInstance() { return INSTANCE; }
}
