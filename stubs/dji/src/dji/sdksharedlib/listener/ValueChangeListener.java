// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.listener;

import dji.common.error.DJIError;
import dji.sdksharedlib.keys.ComponentKey;
import dji.sdksharedlib.value.ParamValue;

public interface ValueChangeListener {
    default void onFails(DJIError a0) {}
    default void onSuccess(ParamValue a0) {}
    default void onValueChange(ComponentKey a0, ParamValue a1, ParamValue a2) {}
}
