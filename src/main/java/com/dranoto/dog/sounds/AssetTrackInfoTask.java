/*
 * Reads the metadata of one asset sound in the background and hands the result to a listener when
 * done. doInBackground uses only the first descriptor, points a MediaMetadataRetriever at that
 * asset's slice, and builds a TrackInfo from it, or null when the retriever fails. The retriever
 * and the descriptor are released in every case, and onPostExecute passes the TrackInfo or null to
 * the listener.
 */
package com.dranoto.dog.sounds;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a sound in the app's assets and hands them
 * to a TrackInfoListener. The asset's descriptor is closed afterwards.
 */
final class AssetTrackInfoTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
	final TrackInfoListener listener;

	/**
	 * Create a new AssetTrackInfoTask
	 * @param listener the listener given the track info
	 */
	AssetTrackInfoTask(final TrackInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected final TrackInfo doInBackground(final AssetFileDescriptor... fds) {
		final AssetFileDescriptor fd = fds[0];
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The start offset and length confine reading to this asset within the packed file.
			retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
			return TrackInfo.read(retriever);
		}
		catch (RuntimeException ex) {
			//not a sound the retriever can read
			return null;
		}
		finally {
			try {
				retriever.release();
				fd.close();
			}
			catch (IOException ex) {
				ex.printStackTrace();
			}
		}
	}

	@Override
	protected final void onPostExecute(final TrackInfo trackInfo) {
		this.listener.onTrackInfo(trackInfo);
	}
}
