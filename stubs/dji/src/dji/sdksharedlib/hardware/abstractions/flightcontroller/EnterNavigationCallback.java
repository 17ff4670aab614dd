// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import dji.common.error.DJIError;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class EnterNavigationCallback implements AbstractHardwareComponent.ResultCallback {
    public EnterNavigationCallback() {}
    public EnterNavigationCallback(FlightController a0, AbstractHardwareComponent.ResultCallback a1) {}
    public void onFails(DJIError a0) {}
    public void onSuccess(Object a0) {}
}
