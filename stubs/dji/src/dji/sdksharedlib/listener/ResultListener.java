// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.listener;

import dji.common.error.DJIError;
import dji.sdksharedlib.value.ParamValue;

public interface ResultListener {
    void onFails(DJIError a0);
    void onSuccess(ParamValue a0);
}
