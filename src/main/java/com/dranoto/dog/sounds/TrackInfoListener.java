package com.dranoto.dog.sounds;

/**
 * Receives the track info read by an AssetTrackInfoTask or a
 * RemoteTrackInfoTask, on the main thread.
 */
interface TrackInfoListener {
	/**
	 * Called once the tags are read.
	 * @param trackInfo the track info, or null when nothing could be read
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
