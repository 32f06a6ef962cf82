/*
 * Lazily created singleton whose only job is to ask the system ConnectivityManager, through a
 * caller-supplied context, whether the active network is connected. It keeps no state, so each
 * call reflects the moment it is made.
 */
package com.welrozo.sns.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Process-wide singleton that tells whether the active network is connected.
 */
public class HupuNetStatus {
	private static HupuNetStatus netStatus = null;

	private HupuNetStatus() {
	}

	public static HupuNetStatus getInstance() {
		if (netStatus == null) {
			netStatus = new HupuNetStatus();
		}
		return netStatus;
	}

	/**
	 * No connectivity service or no active network gives false.
	 */
	public boolean getNetStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null) {
			return false;
		}
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}
}
