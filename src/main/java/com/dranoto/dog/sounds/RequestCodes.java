/*
 * Hands out request codes from one process-wide atomic counter. Concurrent callers each get a
 * distinct, increasing value.
 */
package com.dranoto.dog.sounds;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out request codes for PendingIntents, a new one on every call, so that
 * the system never merges two of them.
 */
final class RequestCodes {
	private static final AtomicInteger lastCode = new AtomicInteger(1000);

	private RequestCodes() {
	}

	/**
	 * @return a request code not handed out before in this process
	 */
	static int next() {
		// Starts at 1000, so the first call in a process returns 1001, the next 1002.
		return lastCode.incrementAndGet();
	}
}
