// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.battery;

public class BatteryManager {
    private static final BatteryManager INSTANCE = new BatteryManager();
    public static BatteryManager getInstance() { return INSTANCE; }
    public void init() {}
}
