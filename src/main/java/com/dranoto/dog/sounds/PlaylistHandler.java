/*
 * Serves only as a holder for the listener interface of a stream-status fetch; the private
 * constructor keeps it from being created.
 */
package com.dranoto.dog.sounds;

/**
 * Holds the listener of a stream's status fetch.
 */
final class PlaylistHandler {
	private PlaylistHandler() {
	}

	/**
	 * Receives the outcome of a StreamInfoTask, on the main thread.
	 */
	interface ResultListener {
		/**
		 * Called before onResult when the status page could not be used.
		 * @param url the stream URL
		 * @param status -1 for a page not in the status form, -3 for an unreachable server
		 */
		void onError(String url, int status);

		/**
		 * Called once the fetch is over.
		 * @param result the stream's status, or PlaylistResult.empty() when there is none
		 */
		void onResult(PlaylistResult result);
	}
}
