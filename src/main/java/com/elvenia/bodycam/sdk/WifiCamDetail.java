package com.elvenia.bodycam.sdk;

/**
 * A body camera found on the network.
 */
public class WifiCamDetail {
	public String IP_Address;
	public String MAC_Address;
	public String Name;
	public String Original_Name;
	public String Version = "";
	public int Type;
	public boolean IsDefault;
	public boolean IsConnected;
}
