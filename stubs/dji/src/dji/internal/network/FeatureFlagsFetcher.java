// Stand-in for the drone maker's SDK 3.x, which no registry serves: called members only.
package dji.internal.network;

import android.content.Context;
import dji.internal.network.callback.NetworkCallback;

public class FeatureFlagsFetcher {
    private static final FeatureFlagsFetcher INSTANCE = new FeatureFlagsFetcher();
    public void destroy() {}
    public void fetch(String a0, String a1, String a2, String a3, String a4, FeatureFlagsFetcher.FlagsCallback a5) {}
    public static FeatureFlagsFetcher getInstance() { return INSTANCE; }
    public void init(Context a0) {}
    public void requestCountryCode(NetworkCallback a0) {}
    public void requestCountryCodeByLocation(double a0, double a1, NetworkCallback a2) {}
    public interface FlagsCallback {
        void onError(String a0);
        void onSucess(DJIFeatureFlags a0);
    }
}
