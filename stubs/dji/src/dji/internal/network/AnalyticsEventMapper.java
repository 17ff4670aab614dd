// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.network;

public class AnalyticsEventMapper {
    public static Object toContentValues(DJIAnalyticsEvent a0) { return null; }
}
