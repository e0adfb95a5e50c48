/*
 * Looks up the playback mode in the app's default shared preferences file, which is named after
 * the package. When no mode is stored it falls back to STREAM.
 */
package com.dranoto.dog.sounds;

import android.content.Context;

/**
 * The user's playback preferences.
 */
final class PodcastPreferences {
	private PodcastPreferences() {
	}

	/**
	 * @param context the context to use
	 * @return the playback mode kept in the default preferences, STREAM when none is kept
	 */
	static PlaybackMode getPlaybackMode(final Context context) {
		final String name = context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE)
				.getString("playback_mode", PlaybackMode.STREAM.name());
		// valueOf throws IllegalArgumentException for text that names no PlaybackMode constant, so
		// the stored value must be an exact constant name.
		return PlaybackMode.valueOf(name);
	}
}
