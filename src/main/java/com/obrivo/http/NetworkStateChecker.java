/*
 * Reports whether the device has an active network that is connected or connecting, using the
 * connectivity service reached through the activity held in MainActivity._activity.
 */
package com.obrivo.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.util.Log;

import com.obrivo.MainActivity;

public final class NetworkStateChecker {

	public static boolean isOnline() {
		Log.d("AndroidLog", "Activity getted: " + String.valueOf(MainActivity._activity));
		ConnectivityManager conn = (ConnectivityManager) MainActivity._activity
				.getSystemService(Context.CONNECTIVITY_SERVICE);

		if (conn.getActiveNetworkInfo() != null && conn.getActiveNetworkInfo().isConnectedOrConnecting()) {
			return true;
		}

		return false;
	}
}
