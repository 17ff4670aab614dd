// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import dji.common.flightcontroller.DJIIMUState;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class ThreeImuParamsCallback implements DataCallback {
    public ThreeImuParamsCallback() {}
    public ThreeImuParamsCallback(FlightController a0, DJIIMUState a1, int a2, AbstractHardwareComponent.ResultCallback a3) {}
    public void onFailure(DataException a0) {}
    public void onSuccess(Object a0) {}
}
