/*
 * Distinguishes audio tracks from live streams; parse reads the type text case-insensitively.
 */
package com.dranoto.dog.sounds;

/**
 * The kind of a track: a sound file, or a live stream that has no end and cannot be downloaded.
 */
public enum TrackType {
	AUDIO, LIVE_STREAM;

	/**
	 * @return true for a live stream
	 */
	public boolean isLiveStream() {
		return this == LIVE_STREAM;
	}

	/**
	 * Read a track type as the track types array writes it.
	 * @param s the type text; "live_stream" in any case is a live stream, anything else audio
	 * @return the track type
	 */
	static TrackType parse(final String s) {
		// equalsIgnoreCase is false for null, so null and unknown text both give AUDIO.
		// LIVE_STREAM or Live_Stream gives LIVE_STREAM.
		return "live_stream".equalsIgnoreCase(s) ? LIVE_STREAM : AUDIO;
	}
}
