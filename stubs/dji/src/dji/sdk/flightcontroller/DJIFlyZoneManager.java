// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdk.flightcontroller;

public class DJIFlyZoneManager {
    private static final DJIFlyZoneManager INSTANCE = new DJIFlyZoneManager();
    public void destroy() {}
    public static DJIFlyZoneManager getInstance() { return INSTANCE; }
}
