/*
 * On each Wi-Fi state-change broadcast, reads the current connection through a fresh WifiAdmin and
 * copies its SSID into the parent activity. Other actions are ignored, and so is every broadcast
 * while no parent is set.
 */
package com.meldelio.trendvisionsplit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps MainActivity's current SSID up to date when the phone's Wi-Fi connection changes.
 */
public class WIFIStateChangedBroadcastReceiver extends BroadcastReceiver {
	public MainActivity m_spParent;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (m_spParent != null && "android.net.wifi.STATE_CHANGE".equals(intent.getAction())) {
			WifiAdmin admin = new WifiAdmin(context);
			// Must run before getSSID, which returns null until connection info has been read.
			admin.refreshState();
			m_spParent.m_curSSID = admin.getSSID();
		}
	}
}
