/*
 * Uses one WifiManager taken from the application context. refreshState caches the current
 * WifiInfo, and getSSID and getIpAddress read only that cache. Connect creates and enables a new
 * configuration. ConnectWithoutCreate, DisableOldConfig and RemoveOldConfig act on the first saved
 * configuration whose SSID matches, ignoring quotes.
 */
package com.meldelio.trendvisionsplit;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * Thin helper over the phone's WifiManager: the current connection, scans, and the saved
 * network configurations of the default access point.
 */
public class WifiAdmin {
	public static final int TYPE_NOPASS = 1;
	public static final int TYPE_WEP = 2;
	public static final int TYPE_WPA = 3;

	private WifiManager mWifiManager;
	private WifiInfo mWifiInfo;

	public WifiAdmin(Context context) {
		mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	public void refreshState() {
		mWifiInfo = mWifiManager.getConnectionInfo();
	}

	public String getSSID() {
		// Null until refreshState has run; the value reflects the last refresh, not the live
		// connection.
		return (mWifiInfo == null) ? null : mWifiInfo.getSSID();
	}

	public int getIpAddress() {
		// The address is the int that WifiInfo reports, or 0 when no info has been cached.
		return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
	}

	public void startScan() {
		mWifiManager.startScan();
	}

	public List<ScanResult> getWifiList() {
		// Returns the results the system holds from its last scan; startScan only asks for a new
		// one.
		return mWifiManager.getScanResults();
	}

	/**
	 * Android reports a connected SSID in quotes and a scanned one without, so quotes are ignored.
	 */
	public static boolean isEqualSSID(String a, String b) {
		if (a == null || b == null) {
			return false;
		}
		return unquote(a).equals(unquote(b));
	}

	private static String unquote(String ssid) {
		// For example, "\"Cam\"" becomes Cam. A lone quote character is shorter than 2, so it is
		// returned unchanged.
		if (ssid.length() >= 2 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
			return ssid.substring(1, ssid.length() - 1);
		}
		return ssid;
	}

	public void OpenWifi() {
		if (!mWifiManager.isWifiEnabled()) {
			mWifiManager.setWifiEnabled(true);
		}
	}

	public void restartWifi() {
		mWifiManager.setWifiEnabled(false);
		mWifiManager.setWifiEnabled(true);
	}

	private WifiConfiguration findConfig(String ssid) {
		List<WifiConfiguration> configs = mWifiManager.getConfiguredNetworks();
		if (configs != null) {
			for (WifiConfiguration config : configs) {
				// The first match wins; configurations with a null SSID never match, because
				// isEqualSSID returns false for them.
				if (isEqualSSID(config.SSID, ssid)) {
					return config;
				}
			}
		}
		return null;
	}

	/**
	 * Adds a configuration for the network and joins it. type is TYPE_NOPASS, TYPE_WEP or
	 * TYPE_WPA.
	 */
	public boolean Connect(String ssid, String password, int type) {
		WifiConfiguration config = new WifiConfiguration();
		// Quotes are stripped first, so an already quoted SSID is not quoted twice.
		config.SSID = "\"" + unquote(ssid) + "\"";
		if (type == TYPE_WPA) {
			// The passphrase is quoted, which marks it as text rather than a hex key.
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		} else if (type == TYPE_WEP) {
			// The WEP key goes in slot 0, quoted like the passphrase, and slot 0 is selected for
			// sending.
			config.wepKeys[0] = "\"" + password + "\"";
			config.wepTxKeyIndex = 0;
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}
		int netId = mWifiManager.addNetwork(config);
		// addNetwork returns -1 on failure, and enableNetwork is then skipped. Passing true to
		// enableNetwork also disables the other networks.
		return netId != -1 && mWifiManager.enableNetwork(netId, true);
	}

	public boolean ConnectWithoutCreate(String ssid) {
		WifiConfiguration config = findConfig(ssid);
		return config != null && mWifiManager.enableNetwork(config.networkId, true);
	}

	public void DisableOldConfig(String ssid) {
		WifiConfiguration config = findConfig(ssid);
		if (config != null) {
			mWifiManager.disableNetwork(config.networkId);
		}
	}

	public void RemoveOldConfig(String ssid) {
		WifiConfiguration config = findConfig(ssid);
		if (config != null) {
			mWifiManager.removeNetwork(config.networkId);
			// Saving makes the removal persist beyond the current Wi-Fi session.
			mWifiManager.saveConfiguration();
		}
	}
}
