/*
 * Turns the device's active network into one of three int codes for callers to compare against the
 * constants.
 */
package com.jalvito.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectionStatus {

	public static final int WIFI = 1001;
	public static final int MOBILE = 1002;
	/** No connected network. */
	public static final int NO_CONNECTION = 1003;

	public static int getConnectionStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, and a network that
		// is still connecting fails isConnected, so both report NO_CONNECTION.
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info == null || !info.isConnected())
			return NO_CONNECTION;
		if (info.getType() == ConnectivityManager.TYPE_WIFI)
			return WIFI;
		// Any connected type other than Wi-Fi, Ethernet included, reports MOBILE.
		return MOBILE;
	}
}
