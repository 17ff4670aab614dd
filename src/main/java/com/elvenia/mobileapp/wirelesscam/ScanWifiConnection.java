/*
 * Turns Wi-Fi on and polls until the device has an active Wi-Fi connection or the attempt times
 * out, then reports the outcome to the caller's Handler. enableWifi turns off the access point if
 * it is on, registers a receiver for Wi-Fi state broadcasts, enables Wi-Fi and starts a Timer
 * whose task checks connectivity every five seconds. endScanning unregisters the receiver, sends
 * message 81 on success or 80 on failure, and cancels the timer. The poll count m_Cnt and the
 * timer are shared between the receiver, the timer thread and the caller.
 */
package com.elvenia.mobileapp.wirelesscam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import java.util.Timer;
import java.util.TimerTask;

public class ScanWifiConnection {
	private Timer m_ScanWifiTimer = null;
	/**
	 * Failed polls since the last enableWifi, which resets it.
	 */
	private int m_Cnt = 0;
	Handler m_Handler;
	Context m_Context;
	WifiManagerExtended m_WifiManagerEx = null;

	private BroadcastReceiver WifiStateChangedReceiver = new BroadcastReceiver()
	{
		public void onReceive(Context context, Intent intent)
		{
			int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN);

			switch (wifiState)
			{
				case WifiManager.WIFI_STATE_ENABLING:
				{
					Toast.makeText(m_Context, "Wifi is enabling.", Toast.LENGTH_SHORT).show();
					break;
				}
				case WifiManager.WIFI_STATE_ENABLED:
				{
					if (m_ScanWifiTimer == null)
					{
						m_ScanWifiTimer = new Timer();

						m_ScanWifiTimer.purge();
						// An ENABLED broadcast schedules a polling task only when none is running:
						// first check after 2 s, then one every 5 s.
						m_ScanWifiTimer.schedule(new ScanWifiTimerTask(), 2000, 5000);
					}
				}
					break;
				case WifiManager.WIFI_STATE_DISABLING:
				{
					Toast.makeText(m_Context, "Wifi is disabling.", Toast.LENGTH_SHORT).show();
					break;
				}
				case WifiManager.WIFI_STATE_UNKNOWN:
				{
					Toast.makeText(m_Context, "Wifi state is unknown.", Toast.LENGTH_SHORT).show();
					break;
				}
				default:
					break;
			}
		}
	};
	public ScanWifiConnection(Context context, Handler handler) {
		m_Handler = handler;
		m_Context = context;
		m_WifiManagerEx = new WifiManagerExtended(context);
	}

	/**
	 * Called by the timer task on the Timer's thread; the message posted to m_Handler is delivered
	 * on the Handler's own thread.
	 */
	public void endScanning(boolean connected)
	{
		try
		{
			m_Context.unregisterReceiver(WifiStateChangedReceiver);
		}
		catch (IllegalArgumentException e)
		{
			// not a warning. If we receive an "Intent Has Not Been Registered"
			// exception, it means we've already unregistered this BroadcastReceiver
		}

		if (m_Handler != null)
		{
			Message msg;
			if (connected)
			{
				msg = m_Handler.obtainMessage(81); // wifi connected
			}
			else
			{
				msg = m_Handler.obtainMessage(80); // wifi connection failed
			}
			m_Handler.sendMessage(msg);
		}
		if (m_ScanWifiTimer != null)
		{
			m_ScanWifiTimer.cancel();
			m_ScanWifiTimer = null;
		}
	}

	public void enableWifi()
	{
		WifiConfiguration config = new WifiConfiguration();

		if (m_WifiManagerEx.isWifiApEnabled())
		{
			m_WifiManagerEx.setWifiApEnabled(config, false);
		}
		m_Context.registerReceiver(WifiStateChangedReceiver,
				new IntentFilter("android.net.wifi.WIFI_STATE_CHANGED"));
		m_WifiManagerEx.setWifiEnabled(true);
		m_Cnt = 0;
		// Polling starts here, so scanning also ends if Wi-Fi never reaches the enabled state.
		if (m_ScanWifiTimer == null)
		{
			m_ScanWifiTimer = new Timer();
			m_ScanWifiTimer.schedule(new ScanWifiTimerTask(), 2000, 5000);
		}
	}

	private class ScanWifiTimerTask extends TimerTask
	{
		@Override
		public void run()
		{
			boolean bConnected = false;

			ConnectivityManager connManager = (ConnectivityManager) m_Context.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connManager != null)
			{
				NetworkInfo mWifi = connManager.getActiveNetworkInfo();
				// Only a connected network of Wi-Fi type counts; any other active connection, such
				// as mobile data, keeps the polling going.
				if (mWifi != null && mWifi.getType() == ConnectivityManager.TYPE_WIFI && mWifi.isConnected())
				{
					bConnected = true;
					endScanning(true);
				}
			}

			if (bConnected == false)
			{
				// With m_Cnt starting at 0, failed polls one to ten each add one; the eleventh
				// failed poll sees 10 and reports failure, about 2 s + 10 × 5 s = 52 s after
				// enableWifi.
				if (m_Cnt > 9)
				{
					endScanning(false);
				}
				else
				{
					m_Cnt++;
				}
			}
		}
	}
}
