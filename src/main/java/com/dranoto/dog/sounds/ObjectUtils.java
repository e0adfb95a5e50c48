/*
 * Gives a null-aware equality test, used by Playlist to compare ids and owners.
 */
package com.dranoto.dog.sounds;

/**
 * Helpers for objects that may be null.
 */
final class ObjectUtils {
	private ObjectUtils() {
	}

	/**
	 * @param a the first object, may be null
	 * @param b the second object, may be null
	 * @return true when both are null or a equals b
	 */
	static boolean equal(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}
}
