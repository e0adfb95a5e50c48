// Stand-in for the ad service, which is not rebuilt here: with no ad network no banner is loaded.
package com.dranoto.dog.sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the banner loader. With no ad network configured the banner
 * layout stays empty.
 */
final class AdsHelper {
	private AdsHelper() {
	}

	/**
	 * Load a banner into the layout: nothing to load without an ad network.
	 * @param activity the screen showing the banner
	 * @param layout the layout that would hold the banner
	 */
	static void loadBanner(final Activity activity, final LinearLayout layout) {
	}

	/**
	 * Tell the ads that the screen restarts: nothing to do without an ad network.
	 */
	static void onActivityRestart() {
	}
}
