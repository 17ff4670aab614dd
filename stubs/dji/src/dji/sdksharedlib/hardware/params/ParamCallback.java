// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.params;

import dji.common.error.DJIError;

public interface ParamCallback {
    void onFailure(DJIError a0);
    void onSuccess(Object a0);
}
