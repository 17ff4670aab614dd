// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.sdksharedlib.config;

import dji.sdksharedlib.hardware.abstractions.AbstractHardwareComponent;

public class ConfigManager {
    private static final ConfigManager INSTANCE = new ConfigManager();
    public static ConfigManager getInstance() { return INSTANCE; }
    public void load(AbstractHardwareComponent.ResultCallback a0) {}
    public void store(AbstractHardwareComponent.ResultCallback a0) {}
}
