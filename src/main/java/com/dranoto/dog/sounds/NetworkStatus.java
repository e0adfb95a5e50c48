/*
 * Answers connectivity questions through a statically held application context; until init has
 * run, or when no connectivity service is found, both queries return false.
 */
package com.dranoto.dog.sounds;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The state of the device's network, read from the ConnectivityManager of the
 * app context that the first screen hands over when it is created.
 */
final class NetworkStatus {
	private static volatile Context appContext;

	private NetworkStatus() {
	}

	/**
	 * @param context any context of the app
	 */
	static void init(final Context context) {
		// Keeps the application context rather than the one passed in, so an activity handed here
		// is not held after it ends.
		appContext = context.getApplicationContext();
	}

	private static NetworkInfo getActiveNetwork() {
		final Context context = appContext;
		if (context == null) {
			return null;
		}
		final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when no network is active, and both callers turn that
		// into false.
		return manager != null ? manager.getActiveNetworkInfo() : null;
	}

	/**
	 * @return true when the active network is connected
	 */
	static boolean isConnected() {
		final NetworkInfo info = getActiveNetwork();
		return info != null && info.isConnected();
	}

	/**
	 * @return true when there is an active network that can be used
	 */
	static boolean isAvailable() {
		final NetworkInfo info = getActiveNetwork();
		return info != null && info.isAvailable();
	}
}
