/*
 * Immutable snapshot of a stream's listener counts, bitrate and current title, with one shared
 * all-zero instance meaning no status.
 */
package com.dranoto.dog.sounds;

/**
 * Status of a live stream as its Shoutcast server reports it.
 */
final class PlaylistResult {
	/**
	 * Status 0 marks it offline; empty() always returns this very object, so callers can test for
	 * it with ==.
	 */
	private static final PlaylistResult EMPTY = new PlaylistResult(0, 0, 0, 0, 0, 0, "");

	/** Non-zero when the stream is online. */
	final int status;
	/**
	 * Counts are kept exactly as given; nothing here checks that the current count stays within
	 * capacity or below the peak.
	 */
	final int currentListeners;
	final int listenerCapacity;
	final int peakListeners;
	final int maxListeners;
	/** In kbit/s. */
	final int bitrate;
	private final String streamTitle;

	/**
	 * Create a new PlaylistResult
	 * @param status non-zero when the stream is online
	 * @param currentListeners the listeners now
	 * @param listenerCapacity the listeners the server allows
	 * @param peakListeners the most listeners so far
	 * @param maxListeners the server's max listeners
	 * @param bitrate the bitrate in kbit/s
	 * @param streamTitle the song now playing
	 */
	PlaylistResult(final int status, final int currentListeners, final int listenerCapacity, final int peakListeners, final int maxListeners, final int bitrate, final String streamTitle) {
		this.status = status;
		this.currentListeners = currentListeners;
		this.listenerCapacity = listenerCapacity;
		this.peakListeners = peakListeners;
		this.maxListeners = maxListeners;
		this.bitrate = bitrate;
		this.streamTitle = streamTitle;
	}

	/**
	 * @return the song now playing, "" when none
	 */
	String getStreamTitle() {
		return this.streamTitle;
	}

	/**
	 * @return the one shared result that carries no status
	 */
	static PlaylistResult empty() {
		return PlaylistResult.EMPTY;
	}
}
