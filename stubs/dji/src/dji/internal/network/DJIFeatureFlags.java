// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.network;

import java.util.Map;

public class DJIFeatureFlags {
    public Map<String,Double> getThrottling() { return null; }
    public String toJSONString() { return null; }
}
