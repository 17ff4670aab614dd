// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.listener;

import dji.sdksharedlib.keys.ParamKey;
import dji.sdksharedlib.values.ParamValue;

public interface ParamValueListener {
    void onValueChange(ParamKey a0, ParamValue a1, ParamValue a2);
}
