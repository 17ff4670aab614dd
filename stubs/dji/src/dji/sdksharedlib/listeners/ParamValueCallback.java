// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.listeners;

import dji.common.error.DJIError;
import dji.sdksharedlib.values.ParamValue;

public interface ParamValueCallback {
    void onFails(DJIError a0);
    void onSuccess(ParamValue a0);
}
