// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.analytics.helper;

public class DJIAnalyticsHeaderManager {
    private static final DJIAnalyticsHeaderManager INSTANCE = new DJIAnalyticsHeaderManager();
    public String getDisplayName() { return null; }
    public String getInstallId() { return null; }
    public static DJIAnalyticsHeaderManager getInstance() { return INSTANCE; }
    public String getLocale() { return null; }
    public String getSDKVersion() { return null; }
}
