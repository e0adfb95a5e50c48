/*
 * Reads the artist, album and year tags from a MediaMetadataRetriever whose data source is already
 * set, normalising each to a trimmed string. read returns null when all three come back empty.
 */
package com.dranoto.dog.sounds;

import android.media.MediaMetadataRetriever;

/**
 * Tags of a sound shown in the track info dialog: artist, album and year,
 * each "" when the sound does not carry it.
 */
final class TrackInfo {
	final String artist;
	final String album;
	final String year;

	/**
	 * Create a new TrackInfo
	 * @param artist the artist tag
	 * @param album the album tag
	 * @param year the year tag
	 */
	TrackInfo(final String artist, final String album, final String year) {
		this.artist = artist;
		this.album = album;
		this.year = year;
	}

	/**
	 * Reads the tags of the data source set on a retriever.
	 * @param retriever the retriever, its data source set
	 * @return the track info, or null when the sound carries none of the tags
	 */
	static TrackInfo read(final MediaMetadataRetriever retriever) {
		final String artist = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
		final String album = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
		final String year = TrackInfo.tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
		// Only year 1999 set gives TrackInfo("", "", "1999"); all three missing gives null.
		if (artist.length() == 0 && album.length() == 0 && year.length() == 0) {
			return null;
		}
		return new TrackInfo(artist, album, year);
	}

	/**
	 * One tag, trimmed, "" when missing.
	 */
	private static String tag(final MediaMetadataRetriever retriever, final int key) {
		final String value = retriever.extractMetadata(key);
		// Trimming means a tag of only spaces counts as missing.
		return value != null ? value.trim() : "";
	}
}
