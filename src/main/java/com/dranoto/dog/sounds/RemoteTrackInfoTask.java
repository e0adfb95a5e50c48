/*
 * Reads the artist, album and year tags of a sound at a URL on an AsyncTask worker thread. It then
 * hands the resulting TrackInfo, or null, to the listener on the main thread in onPostExecute.
 */
package com.dranoto.dog.sounds;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a sound at a URL and hands them
 * to a TrackInfoListener.
 */
final class RemoteTrackInfoTask extends TrackInfoTask<String, TrackInfo> {
	final TrackInfoListener listener;

	/**
	 * Create a new RemoteTrackInfoTask
	 * @param listener the listener given the track info
	 */
	RemoteTrackInfoTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(final String... urls) {
		// A new retriever per run; the finally block releases it on every path, including the
		// early null return.
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			//a URL is only read through the variant taking headers
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException ex) {
			//unreachable, or not a sound the retriever can read
			return null;
		}
		finally {
			try {
				retriever.release();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(final TrackInfo trackInfo) {
		// Null arrives both when reading failed and when the sound has none of the three tags, so
		// the listener cannot tell these cases apart.
		this.listener.onTrackInfo(trackInfo);
	}
}
