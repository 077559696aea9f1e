/*
 * Plain holder with both fields null until set; the capabilities text has a setter but no getter.
 */
package com.meldelio.trendvisionsplit;

/**
 * One scanned network: its SSID and its capabilities text.
 */
public class myWiFiInfo {
	private String mSSID;
	private String mCapa;

	public void setSSID(String ssid) {
		mSSID = ssid;
	}

	public String getSSID() {
		return mSSID;
	}

	public void setCapa(String capa) {
		mCapa = capa;
	}
}
