package com.elvenia.mobileapp.wirelesscam;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * WifiManager plus the hotspot calls it hides. Those are looked up by reflection; where the
 * platform lacks one, the hotspot reads as disabled and a change is refused (false).
 */
public class WifiManagerExtended {
	private static final String TAG = "WifiManagerExtended";
	// WifiManager.WIFI_AP_STATE_DISABLED, hidden like the calls that return it
	private static final int WIFI_AP_STATE_DISABLED = 11;

	private final WifiManager m_WifiManager;
	private WifiManager.WifiLock m_WifiLock = null;

	public WifiManagerExtended(Context context) {
		m_WifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Keeps Wi-Fi at full power while a camera streams; one lock however often it is called.
	 */
	public void aquireWifiLock() {
		if (m_WifiLock == null) {
			m_WifiLock = m_WifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, TAG);
			m_WifiLock.setReferenceCounted(false);
		}
		m_WifiLock.acquire();
	}

	public void releaseWifiLock() {
		if (m_WifiLock != null && m_WifiLock.isHeld())
			m_WifiLock.release();
	}

	public boolean isWifiEnabled() {
		return m_WifiManager.isWifiEnabled();
	}

	public boolean setWifiEnabled(boolean enabled) {
		return m_WifiManager.setWifiEnabled(enabled);
	}

	public boolean isWifiApEnabled() {
		return Boolean.TRUE.equals(invoke("isWifiApEnabled", new Class<?>[0]));
	}

	public int getWifiApState() {
		Object state = invoke("getWifiApState", new Class<?>[0]);
		return state instanceof Integer ? (Integer) state : WIFI_AP_STATE_DISABLED;
	}

	public boolean setWifiApEnabled(WifiConfiguration config, boolean enabled) {
		return Boolean.TRUE.equals(invoke("setWifiApEnabled", new Class<?>[] { WifiConfiguration.class, boolean.class }, config, enabled));
	}

	public WifiConfiguration getWifiApConfiguration() {
		return (WifiConfiguration) invoke("getWifiApConfiguration", new Class<?>[0]);
	}

	public boolean setWifiApConfiguration(WifiConfiguration config) {
		return Boolean.TRUE.equals(invoke("setWifiApConfiguration", new Class<?>[] { WifiConfiguration.class }, config));
	}

	/**
	 * The phone's address: the Wi-Fi connection's, or with no connection (hotspot) the first IPv4
	 * address of an interface that is up and not loopback; null when there is none.
	 */
	public InetAddress getIpAddress() {
		try {
			WifiInfo info = m_WifiManager.getConnectionInfo();
			int ip = info != null ? info.getIpAddress() : 0;
			if (ip != 0)
				return InetAddress.getByAddress(new byte[] { (byte) ip, (byte) (ip >> 8), (byte) (ip >> 16), (byte) (ip >> 24) });
			for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				if (!nif.isUp() || nif.isLoopback())
					continue;
				for (InetAddress address : Collections.list(nif.getInetAddresses()))
					if (address instanceof Inet4Address)
						return address;
			}
		} catch (Exception e) {
			Log.w(TAG, "getIpAddress: " + e);
		}
		return null;
	}

	/**
	 * The broadcast address of the network that holds the address. A link without one (loopback)
	 * gets its prefix with all host bits set. Null when no interface has the address.
	 */
	public InetAddress getBroadcast(InetAddress address) {
		try {
			NetworkInterface nif = NetworkInterface.getByInetAddress(address);
			if (nif == null)
				return null;
			for (InterfaceAddress ia : nif.getInterfaceAddresses()) {
				if (!address.equals(ia.getAddress()))
					continue;
				if (ia.getBroadcast() != null)
					return ia.getBroadcast();
				byte[] bytes = address.getAddress();
				for (int bit = ia.getNetworkPrefixLength(); bit < bytes.length * 8; bit++)
					bytes[bit / 8] |= 0x80 >> (bit % 8);
				return InetAddress.getByAddress(bytes);
			}
		} catch (Exception e) {
			Log.w(TAG, "getBroadcast: " + e);
		}
		return null;
	}

	private Object invoke(String name, Class<?>[] types, Object... args) {
		try {
			Method method = WifiManager.class.getMethod(name, types);
			return method.invoke(m_WifiManager, args);
		} catch (Exception e) {
			Log.w(TAG, name + ": " + e);
			return null;
		}
	}
}
