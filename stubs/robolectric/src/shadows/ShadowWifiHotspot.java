// Stand-in for the phone's Wi-Fi hotspot state under Robolectric (stubs/robolectric), not part of the app.
package shadows;

import android.content.Intent;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiManager;

/**
 * Robolectric's WifiManager keeps the hotspot configuration but has no hotspot: its state reads 0,
 * which is none of the platform's states. Here the hotspot is off (WIFI_AP_STATE_DISABLED, 11)
 * until setWifiApState turns it, as the user does in the system settings, which the platform
 * announces with WIFI_AP_STATE_CHANGED. Registered for every test in
 * src/test/resources/robolectric.properties.
 */
@Implements(WifiManager.class)
public class ShadowWifiHotspot extends ShadowWifiManager {
	private static final int WIFI_AP_STATE_DISABLED = 11, WIFI_AP_STATE_ENABLED = 13;
	private int apState = WIFI_AP_STATE_DISABLED;

	public void setWifiApState(int state) {
		apState = state;
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED")
				.putExtra(WifiManager.EXTRA_WIFI_STATE, state));
	}

	@Implementation
	protected int getWifiApState() {
		return apState;
	}

	@Implementation
	protected boolean isWifiApEnabled() {
		return apState == WIFI_AP_STATE_ENABLED;
	}
}
