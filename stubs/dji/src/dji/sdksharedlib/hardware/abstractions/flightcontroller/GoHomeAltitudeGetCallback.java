// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class GoHomeAltitudeGetCallback {
    public GoHomeAltitudeGetCallback() {}
    public GoHomeAltitudeGetCallback(FlightController a0, AbstractHardwareComponent.ResultCallback a1) {}
}
