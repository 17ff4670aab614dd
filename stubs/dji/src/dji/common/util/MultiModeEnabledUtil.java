// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.common.util;

import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class MultiModeEnabledUtil {
    public static void setMultiModeEnabled(AbstractHardwareComponent.ResultCallback a0) {}
    public static boolean verifyRCMode(AbstractHardwareComponent.ResultCallback a0) { return false; }
}
