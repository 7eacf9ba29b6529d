/*
 * Reads the current Wi-Fi network name and whether Wi-Fi is on, either from the WifiManager system
 * service or from a broadcast Intent's extras. Every SSID passes through one normalizer, and every
 * failure is logged through LogUtilities and returned as null or false.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WifiUtilities {
	
	/**
	 * Placeholder SSIDs are matched case-insensitively and become an empty string. Other names
	 * lose one pair of surrounding quotes, so a quoted Home becomes Home. Null stays null.
	 */
	public static String standarizeConnectedNetworkName(String ssid) {
		if (ssid == null) return null;
		String ssidStr = ssid.toLowerCase();
		if (ssidStr.equals("0x") || ssidStr.equals("<unknown_ssid>") || ssidStr.equals("<unknown ssid>")) {
			ssid = "";
		}else{
			// The length check leaves a lone quote character unchanged instead of cutting it to
			// nothing.
			if ((ssid.length() > 1) && ssid.startsWith("\"") && ssid.endsWith("\"")) ssid = ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public static String getWifiConnectedNetworkName(Context context) {
		try {
			WifiInfo info = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
			String ssid = null;
			if (info != null) ssid = standarizeConnectedNetworkName(info.getSSID());
			return ssid;
		} catch(Exception e) { LogUtilities.show(WifiUtilities.class, e);
		return null;
	}
	}

	public static String getWifiConnectedNetworkName(Context context, Intent intent) {
		try {
			String ssid = null;
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
			if (networkInfo != null) {
				// Any state other than CONNECTED yields null.
				if (networkInfo.getState() == NetworkInfo.State.CONNECTED) {
					WifiInfo wifiInfo = (WifiInfo) intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
					// Falls back to the service when the broadcast carries no WifiInfo.
					if (wifiInfo == null) wifiInfo = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
					if (wifiInfo != null) ssid = standarizeConnectedNetworkName(wifiInfo.getSSID());
				}
			}
			return ssid;
		} catch(Exception e) { LogUtilities.show(WifiUtilities.class, e);
		return null;
	}
	}

	public static boolean isWifiEnabled(Intent intent) {
		// A missing extra defaults to UNKNOWN and so counts as disabled.
		try { return (intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_UNKNOWN) == WifiManager.WIFI_STATE_ENABLED); }
		catch(Exception e) { LogUtilities.show(WifiUtilities.class, e); }
		return false;
	}

	@SuppressWarnings("deprecation")
	public static boolean isWifiEnabled(Context context) {
		try { return ((WifiManager) context.getSystemService(Context.WIFI_SERVICE)).isWifiEnabled(); }
		catch(Exception e) { LogUtilities.show(WifiUtilities.class, e); }
		return false;
	}
}
