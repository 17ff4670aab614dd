// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.util;

import dji.common.error.DJIError;
import dji.midware.data.config.P3.DataException;
import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent.ResultCallback;

public class CallbackUtils {
    public static void onSuccess(ResultCallback cb, Object value) { if (cb != null) cb.onSuccess(value); }
    public static void onFailure(ResultCallback cb) { if (cb != null) cb.onFails(DJIError.COMMON_EXECUTION_FAILED); }
    /** Takes a DJIError or the link's DataException. */
    public static void onFailure(ResultCallback cb, Object error) {
        if (cb != null) cb.onFails(error instanceof DataException ? DJIError.getDJIError((DataException) error) : (DJIError) error);
    }
}
