// Stand-in for the ad service, which is not rebuilt here: no ad network is configured, so none is found.
package com.dranoto.dog.sounds;

import android.content.Context;

/**
 * Stand-in for the ad network lookup. No ad network is configured in this build.
 */
final class AdNetwork {
	private AdNetwork() {
	}

	/**
	 * @param context the context to use
	 * @return the configured ad network: always null, as none is configured
	 */
	static AdNetwork find(final Context context) {
		return null;
	}
}
