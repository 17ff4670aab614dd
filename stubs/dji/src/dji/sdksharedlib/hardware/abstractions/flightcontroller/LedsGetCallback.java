// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class LedsGetCallback implements DataCallback {
    public LedsGetCallback() {}
    public LedsGetCallback(FlightController a0, AbstractHardwareComponent.ResultCallback a1) {}
    public void onFailure(DataException a0) {}
    public void onSuccess(Object a0) {}
}
