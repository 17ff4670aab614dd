// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.analytics;

import android.content.Context;
import dji.internal.network.DJIFeatureFlags;
import java.util.Map;

public class DJIAnalyticsEngine {
    private static final DJIAnalyticsEngine INSTANCE = new DJIAnalyticsEngine();
    public void destroy() {}
    public static DJIAnalyticsEngine getInstance() { return INSTANCE; }
    public void init(Context a0) {}
    public void track(String a0, String a1, Map a2) {}
    public void trackDisableCountryCode() {}
    public void updateConfigBasedOnFlags(DJIFeatureFlags a0) {}
}
