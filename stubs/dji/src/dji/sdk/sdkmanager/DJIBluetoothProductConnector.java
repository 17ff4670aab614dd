// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.sdkmanager;

public class DJIBluetoothProductConnector {
    private static final DJIBluetoothProductConnector INSTANCE = new DJIBluetoothProductConnector();
    public void destroy() {}
    public static DJIBluetoothProductConnector getInstance() { return INSTANCE; }
}
