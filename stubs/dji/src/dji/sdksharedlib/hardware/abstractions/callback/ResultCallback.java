// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.hardware.abstractions.callback;

import dji.common.error.DJIError;

public interface ResultCallback {
    void onFails(DJIError a0);
    void onSuccess(Object a0);
}
