// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller.cache;

import dji.sdksharedlib.hardware.abstractions.flightcontroller.GoHomeAltitudeGetCallback;

public class ParamCache {
    public void readParam(String a0, GoHomeAltitudeGetCallback a1) {}
}
