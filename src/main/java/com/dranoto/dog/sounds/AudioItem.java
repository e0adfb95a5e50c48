/*
 * Describes one playlist track and carries it between components as a Parcelable. The constructor
 * turns null text into "" and a null type into AUDIO, so callers test url and title without null
 * checks. isRemote, isAsset and isDownloadable classify the item by the url's scheme and the track
 * type. same compares two items by url, ignoring case. normalizeUrl trims whitespace and one
 * trailing slash. The parcel holds seven strings in a fixed order, and CREATOR reads them back
 * through the constructor.
 */
package com.dranoto.dog.sounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. The url is a file name in the playlist's asset folder, or an
 * http(s) URL. No text field is ever null: unknown values are "".
 */
public class AudioItem implements Parcelable {

	/** The shared empty item */
	private static final AudioItem EMPTY = new AudioItem(null, null, null, null);

	public String title;
	public String description;
	public String url;
	/**
	 * Not constructor arguments: they start as "" and are set afterwards, as CREATOR does.
	 */
	public String artist = "";
	public String album = "";
	public String year = "";
	public TrackType trackType;

	/**
	 * Create a new AudioItem
	 * @param url the asset file name or remote URL
	 * @param title the title
	 * @param description the description
	 * @param trackType the track type; null is AUDIO
	 */
	public AudioItem(final String url, final String title, final String description, final TrackType trackType) {
		this.url = url != null ? url : "";
		this.title = title != null ? title : "";
		this.description = description != null ? description : "";
		this.trackType = trackType != null ? trackType : TrackType.AUDIO;
	}

	/**
	 * @return true when the url is an http or https URL
	 */
	public boolean isRemote() {
		final String lower = this.url.toLowerCase(Locale.US);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/**
	 * @return true when the url names a file in the app's assets
	 */
	public boolean isAsset() {
		// An empty url is neither remote nor asset, so an empty item plays from nowhere.
		return this.url.length() > 0 && !this.isRemote();
	}

	/**
	 * @return true for a remote item that is not a live stream, so it can be saved to the cache
	 */
	public boolean isDownloadable() {
		return this.isRemote() && !this.trackType.isLiveStream();
	}

	/**
	 * @param a an item or null
	 * @param b an item or null
	 * @return true when both are null or their URLs match ignoring case, as the playlist sync
	 * matches the playing item in a refreshed playlist
	 */
	static boolean same(final AudioItem a, final AudioItem b) {
		// Case is ignored across the whole URL, path included, so "a.mp3" and "A.MP3" count as the
		// same track.
		return a == b || (a != null && b != null && a.url.equalsIgnoreCase(b.url));
	}

	/**
	 * @return the one shared empty item, which matches no track
	 */
	static AudioItem empty() {
		return EMPTY;
	}

	/**
	 * Bring a URL into the form in which two spellings of one address compare equal.
	 * @param url the URL
	 * @return the URL trimmed, without a trailing '/'
	 */
	static String normalizeUrl(final String url) {
		final String trimmed = url.trim();
		return trimmed.endsWith("/") ? trimmed.substring(0, trimmed.length() - 1) : trimmed;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(final Parcel out, final int flags) {
		out.writeString(this.url);
		out.writeString(this.title);
		out.writeString(this.description);
		// The type is written by enum name, and CREATOR's valueOf needs that exact name back.
		out.writeString(this.trackType.name());
		out.writeString(this.artist);
		out.writeString(this.album);
		out.writeString(this.year);
	}

	public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(final Parcel in) {
			// Java evaluates arguments left to right, so these reads follow writeToParcel's order:
			// url, title, description, type.
			final AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(final int size) {
			return new AudioItem[size];
		}
	};
}
