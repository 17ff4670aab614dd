// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.flightcontroller;

import dji.midware.callback.DataCallback;
import dji.midware.data.config.P3.DataException;
import dji.midware.data.model.P3.DataCommonGetVersion;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class FirmwareVersionCallback implements DataCallback {
    public FirmwareVersionCallback() {}
    public FirmwareVersionCallback(FlightController a0, DataCommonGetVersion a1, AbstractHardwareComponent.ResultCallback a2) {}
    public void onFailure(DataException a0) {}
    public void onSuccess(Object a0) {}
}
