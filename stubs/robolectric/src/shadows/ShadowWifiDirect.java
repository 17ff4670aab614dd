// Stand-in for the phone's Wi-Fi Direct peer discovery under Robolectric (stubs/robolectric), not part of the app.
package shadows;

import java.util.ArrayList;
import java.util.Arrays;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's WifiP2pManager connects and reports groups, but its channel can't discover peers
 * (discoverPeers, requestPeers and cancelConnect throw on it). Here, as on the device, a discovery
 * finds the devices in reach, given by setPeers (none unless set), and announces them with
 * WIFI_P2P_PEERS_CHANGED_ACTION; requestPeers answers with them. Registered for every test in
 * src/test/resources/robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {
	private static final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();

	/** The Wi-Fi Direct devices in reach of the phone. */
	public static void setPeers(WifiP2pDevice... devices) {
		peers.clear();
		peers.addAll(Arrays.asList(devices));
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
		final WifiP2pDeviceList found = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.onSuccess();
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
						.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, found));
			}
		});
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, final WifiP2pManager.PeerListListener listener) {
		final WifiP2pDeviceList found = new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers));
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onPeersAvailable(found);
			}
		});
	}

	@Implementation
	protected void cancelConnect(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
		if (listener != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					listener.onSuccess();
				}
			});
	}

	@Resetter
	public static void reset() {
		ShadowWifiP2pManager.reset();
		peers.clear();
	}
}
