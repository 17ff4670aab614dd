// Stand-in for the phone's Wi-Fi Direct peer discovery and connection under Robolectric (stubs/robolectric), not part of the app.
package shadows;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Robolectric's WifiP2pManager reports groups, but its channel can't discover peers (discoverPeers,
 * requestPeers and cancelConnect throw on it) and its connect only reports success. Here, as on the
 * device, a discovery finds the devices in reach, given by setPeers (none unless set), and announces
 * them with WIFI_P2P_PEERS_CHANGED_ACTION; requestPeers answers with them. A connect reports success
 * and half a second later forms the group, the peer its owner at the address given by
 * setGroupOwnerAddress (none unless set), which requestConnectionInfo and requestGroupInfo then
 * answer, and announces it with WIFI_P2P_CONNECTION_CHANGED_ACTION; a cancelConnect before then
 * stops it. Registered for every test in src/test/resources/robolectric.properties.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiDirect extends ShadowWifiP2pManager {
	private static final ArrayList<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	private static InetAddress groupOwnerAddress;
	private static Runnable forming;

	/** The Wi-Fi Direct devices in reach of the phone. */
	public static void setPeers(WifiP2pDevice... devices) {
		peers.clear();
		peers.addAll(Arrays.asList(devices));
	}

	/** The address of the peer that owns the groups connect forms. */
	public static void setGroupOwnerAddress(InetAddress address) {
		groupOwnerAddress = address;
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
	protected void connect(final WifiP2pManager.Channel channel, final WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		super.connect(channel, config, listener); // Robolectric's: reports success
		forming = new Runnable() {
			@Override
			public void run() {
				if (forming != this)
					return;
				forming = null;
				WifiP2pInfo info = new WifiP2pInfo();
				info.groupFormed = true;
				info.groupOwnerAddress = groupOwnerAddress;
				WifiP2pGroup group = new WifiP2pGroup();
				group.setOwner(new WifiP2pDeviceList(new ArrayList<WifiP2pDevice>(peers)).get(config.deviceAddress));
				setConnectionInfo(channel, info);
				setGroupInfo(channel, group);
				NetworkInfo network = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
						ConnectivityManager.TYPE_WIFI_P2P, 0, true, NetworkInfo.State.CONNECTED);
				RuntimeEnvironment.getApplication().sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
						.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info)
						.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
			}
		};
		new Handler(Looper.getMainLooper()).postDelayed(forming, 500);
	}

	@Implementation
	protected void cancelConnect(WifiP2pManager.Channel channel, final WifiP2pManager.ActionListener listener) {
		forming = null;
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
		groupOwnerAddress = null;
		forming = null;
	}
}
