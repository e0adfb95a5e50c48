/*
 * Formats a millisecond count as m:ss below an hour and as h:mm:ss from an hour on.
 */
package com.dranoto.dog.sounds;

import java.util.Locale;

/**
 * Formats playback times.
 */
final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Format a time as "m:ss", or "h:mm:ss" from one hour on. A negative time gives "0:00".
	 * @param ms the time in milliseconds
	 * @return the formatted time
	 */
	static String format(final int ms) {
		// Integer division drops the fractional second. 65,999 ms gives 65 s and "1:05"; 3,725,000
		// ms gives 3725 s, 1 hour and "1:02:05".
		final int seconds = Math.max(ms, 0) / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			// Locale.US keeps ASCII digits whatever the device language.
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
