package com.elvenia.mobileapp.application.preferences;

/**
 * The camera's live bitrate for each kind of network.
 */
public class BroadcastingSettings {
	public int WifiCamLiveBitrate;
	public int _4GCamLiveBitrate;
	public int _3GCamLiveBitrate;
	public int EdgeCamLiveBitrate;
	public int GPRSCamLiveBitrate;
}
