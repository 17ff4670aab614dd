// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.params.P3.ParamInfo;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class GoHomeAltitudeSetCallback implements DataCallback {
    public GoHomeAltitudeSetCallback() {}
    public GoHomeAltitudeSetCallback(FlightController a0, ParamInfo a1, float a2, AbstractHardwareComponent.ResultCallback a3) {}
    public void onFailure(DataException a0) {}
    public void onSuccess(Object a0) {}
}
