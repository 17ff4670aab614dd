// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import dji.common.flightcontroller.DJIIMUState;
import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class SingleImuParamsCallback implements DataCallback {
    public SingleImuParamsCallback() {}
    public SingleImuParamsCallback(FlightController a0, DJIIMUState a1, AbstractHardwareComponent.ResultCallback a2) {}
    public void onFailure(DataException a0) {}
    public void onSuccess(Object a0) {}
}
