// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.config.params;

import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class ParamManager {
    private static final ParamManager INSTANCE = new ParamManager();
    public static ParamManager getInstance() { return INSTANCE; }
    public Object setParam(String a0, Integer a1, AbstractHardwareComponent.ResultCallback a2) { return null; }
}
