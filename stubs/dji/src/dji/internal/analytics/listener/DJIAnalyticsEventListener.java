// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.analytics.listener;

import dji.internal.network.DJIAnalyticsEvent;
import java.util.List;

public class DJIAnalyticsEventListener {
    public void onEventGenerated(String a0, String a1, DJIAnalyticsEvent a2) {}
    public void onEventSent(List a0, String a1) {}
}
