/*
 * Lists the phases of loading, expanding and saving, each followed by its success, error or cancel
 * outcome.
 */
package com.dranoto.dog.sounds;

/**
 * Status of the playlist manager's most recent action, kept in its preferences by name.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
