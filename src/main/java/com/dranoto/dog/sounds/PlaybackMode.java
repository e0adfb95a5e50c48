package com.dranoto.dog.sounds;

/**
 * How remote sounds are played.
 */
enum PlaybackMode {
	/** Play remote sounds while they are fetched. */
	STREAM
}
