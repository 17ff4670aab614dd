/*
 * On create the service gets a Wi-Fi Direct channel, registers one receiver for peer changes,
 * connection changes and its own session broadcast, and starts discovery. Each peer list is
 * filtered to devices named "matrix-…", and the camera named in the preferences is connected
 * automatically. A connected group opens a session by binding BodycamService to the group owner's
 * address. The receiver and the Wi-Fi Direct listeners run on the main looper, and they move state
 * through mConnecting (pending), connectedWifiP2pInfo and connectedDeviceDetails (connected), and
 * the two session flags.
 */
package com.elvenia.mobileapp.headless.cameraobserver;

import java.util.ArrayList;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Binder;
import android.os.IBinder;

import com.elvenia.bodycam.sdk.WifiCamDetail;
import com.elvenia.mobileapp.application.preferences.PreferencesManager;
import com.elvenia.mobileapp.headless.BodycamService;

/**
 * Finds Matrix cameras over Wi-Fi Direct, connects to one and opens a camera session on it: the
 * BodycamService bound to the group owner's address. Screens bind it to list the peers and to
 * ask for a connection; the results go out as broadcasts.
 */
public class ExternalCameraObserverService extends Service {
	private static final String ACTION = "com.elvenia.mobileapp.OncallWiFiPro.action.";
	/**
	 * Receiving this action while a session is bound marks that session as established.
	 */
	private static final String SESSION_ESTABLISHED = ACTION + "wifi_direct_device_session_established";

	/** When set, the camera named in the preferences is connected as soon as it is seen. */
	public static boolean autoConnectWithCamera = true;

	/**
	 * Rebuilt from every peer list, it holds only devices whose name starts with "matrix-",
	 * ignoring case.
	 */
	public ArrayList<WifiP2pDevice> availableDevices = new ArrayList<WifiP2pDevice>();
	public WifiCamDetail connectedDeviceDetails;
	public WifiP2pInfo connectedWifiP2pInfo;

	private final IBinder mBinder = new MatrixDetectorBinder();
	private WifiP2pManager mManager;
	private WifiP2pManager.Channel mChannel;
	/**
	 * Set while a connect request is pending; cleared on failure, by clearNonAutoConnections, or
	 * when the connection info arrives.
	 */
	private WifiCamDetail mConnecting;
	/**
	 * True only while the pending connection came from auto-connect in onPeers, which
	 * clearNonAutoConnections leaves alone.
	 */
	private boolean mAutoConnecting;
	/**
	 * True once bindService has accepted the session binding; StopCameraSession unbinds only when
	 * it is set.
	 */
	private boolean mSessionInProgress;
	private boolean mSessionEstablished;

	public class MatrixDetectorBinder extends Binder {
		public ExternalCameraObserverService getService() {
			return ExternalCameraObserverService.this;
		}
	}

	private final ServiceConnection mSessionConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Losing the session service drops the established state but keeps the binding, so
			// IsSessionInprogress reports true again.
			mSessionEstablished = false;
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
				// The broadcast carries no list; the peers are fetched here and handled in
				// onPeers.
				mManager.requestPeers(mChannel, new WifiP2pManager.PeerListListener() {
					@Override
					public void onPeersAvailable(WifiP2pDeviceList peers) {
						onPeers(peers);
					}
				});
			} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
				NetworkInfo info = intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
				if (info != null && info.isConnected()) {
					mManager.requestConnectionInfo(mChannel, new WifiP2pManager.ConnectionInfoListener() {
						@Override
						public void onConnectionInfoAvailable(WifiP2pInfo p2pInfo) {
							// A pending connection becomes the connected camera; a connection that
							// arrives with nothing pending keeps the earlier details.
							if (mConnecting != null) {
								connectedDeviceDetails = mConnecting;
								connectedDeviceDetails.IsConnected = true;
								mConnecting = null;
							}
							// Every connected notice opens a new session, replacing any running
							// one, and only then announces the connection.
							ReEstablishSession(p2pInfo);
							sendBroadcast(new Intent(ACTION + "wifi_direct_device_connected"));
						}
					});
				} else if (connectedWifiP2pInfo != null) {
					StopCameraSession();
					connectedWifiP2pInfo = null;
					connectedDeviceDetails = null;
					sendBroadcast(new Intent(ACTION + "wifi_direct_device_disconnected"));
				}
			} else if (SESSION_ESTABLISHED.equals(action)) {
				// This counts only while a session is bound; the broadcast with no binding leaves
				// the flag false.
				mSessionEstablished = mSessionInProgress;
			}
		}
	};

	@Override
	public void onCreate() {
		super.onCreate();
		mManager = (WifiP2pManager) getSystemService(Context.WIFI_P2P_SERVICE);
		// Passing the main looper makes the peer, connection-info and action listeners run on the
		// main thread, alongside the receiver.
		mChannel = mManager.initialize(this, getMainLooper(), null);
		IntentFilter filter = new IntentFilter(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		filter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		filter.addAction(SESSION_ESTABLISHED);
		registerReceiver(mReceiver, filter);
		// With a null listener, the outcome of the request is not reported; peers arrive later
		// through the peers-changed broadcast.
		startWifiPeerDiscovery();
	}

	@Override
	public void onDestroy() {
		// The session is unbound before the receiver goes, so no late broadcast restarts it.
		StopCameraSession();
		unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY asks the system to recreate a started service after killing it.
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void startWifiPeerDiscovery() {
		mManager.discoverPeers(mChannel, null);
	}

	private void onPeers(WifiP2pDeviceList peers) {
		availableDevices.clear();
		for (WifiP2pDevice device : peers.getDeviceList()) {
			// Compares the first seven characters ignoring case; for example, "Matrix-01" is kept,
			// while "Mat" or a null name is dropped.
			if (device.deviceName != null && device.deviceName.regionMatches(true, 0, "matrix-", 0, 7))
				availableDevices.add(device);
		}
		sendBroadcast(new Intent(ACTION + "wifi_direct_device_available"));
		// There is no auto-connect while it is disabled, while a connection is pending, or while
		// already connected; the availability broadcast above is sent in every case.
		if (!autoConnectWithCamera || mConnecting != null || connectedWifiP2pInfo != null)
			return;
		// Names are compared trimmed and ignoring case, so a stored "matrix-02 " matches a device
		// called "MATRIX-02".
		String preferred = new PreferencesManager(this).mDefaultPreferences.GetWifiDirectCameraName().trim();
		for (WifiP2pDevice device : availableDevices) {
			if (device.deviceName.trim().equalsIgnoreCase(preferred)) {
				WifiCamDetail detail = new WifiCamDetail();
				detail.Name = detail.Original_Name = device.deviceName;
				detail.MAC_Address = device.deviceAddress;
				ConnectToExternalCamera(detail, false);
				// Set after ConnectToExternalCamera, which clears the flag for a new camera, so it
				// marks this pending connection as automatic.
				mAutoConnecting = true;
				break;
			}
		}
	}

	/** Drops a connection that is being made for a screen rather than by auto-connect. */
	public void clearNonAutoConnections() {
		if (mConnecting != null && !mAutoConnecting) {
			mManager.cancelConnect(mChannel, null);
			mConnecting = null;
		}
	}

	public void ConnectToExternalCamera(WifiCamDetail camDetails, boolean cancelPrevious) {
		// Removing the current group first drops any existing connection before the new one is
		// requested.
		if (cancelPrevious)
			mManager.removeGroup(mChannel, null);
		// The flag survives only when the same object is connected again; for example, true with
		// any other camera becomes false.
		mAutoConnecting = mAutoConnecting && camDetails == mConnecting;
		mConnecting = camDetails;
		WifiP2pConfig config = new WifiP2pConfig();
		config.deviceAddress = camDetails.MAC_Address;
		mManager.connect(mChannel, config, new WifiP2pManager.ActionListener() {
			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
				// Failure clears the pending camera, so the next peer list may try auto-connect
				// again.
				mConnecting = null;
				sendBroadcast(new Intent(ACTION + "wifi_direct_device_failed_to_connected"));
			}
		});
	}

	/** Opens the camera session on the group owner of a formed group. */
	public void ReEstablishSession(WifiP2pInfo info) {
		// The previous session ends first, so at most one binding is held.
		StopCameraSession();
		connectedWifiP2pInfo = info;
		Intent intent = new Intent().setClassName(this, "com.elvenia.mobileapp.headless.BodycamService");
		// The group owner's address is passed as the camera's address.
		intent.putExtra(BodycamService.INTENT_EXTRA_CAM_IP_ADDRESS, info.groupOwnerAddress.getHostAddress());
		if (connectedDeviceDetails != null)
			intent.putExtra(BodycamService.INTENT_EXTRA_CAM_NAME, connectedDeviceDetails.Name);
		// bindService's result records whether the binding started; StopCameraSession relies on it
		// to unbind.
		mSessionInProgress = bindService(intent, mSessionConnection, Context.BIND_AUTO_CREATE);
	}

	public void StopCameraSession() {
		if (mSessionInProgress)
			unbindService(mSessionConnection);
		mSessionInProgress = false;
		mSessionEstablished = false;
	}

	public boolean IsSessionInprogress() {
		// True between binding and the established broadcast, and false both before binding and
		// after confirmation.
		return mSessionInProgress && !mSessionEstablished;
	}

	public boolean IsSessionEstablished() {
		return mSessionEstablished;
	}
}
