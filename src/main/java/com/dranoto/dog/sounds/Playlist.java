/*
 * Keeps an ordered list of AudioItems with a cursor that next() and previous() move according to
 * the repeat mode, where -1 means no current item. Playlists arise in three ways: an expander
 * builds one from parallel resource arrays, placing its entries ahead of the new tracks; a loader
 * reads saved JSON, which the public constructor copies into a fresh Playlist; and a loader made
 * on a playlist writes it out. Expanders and loaders keep volatile state fields so another thread
 * can watch or cancel them. Of the playlist's own fields, only id, title, owner, the two modes,
 * items and the index are saved.
 */
package com.dranoto.dog.sounds;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of audio items with a current index and the modes that decide how playback
 * moves through it. A playlist is built by a {@link PlaylistExpander} from the resource arrays,
 * or read back by a {@link PlaylistLoader} from the JSON file it was saved to.
 */
public class Playlist {

	/** What happens when the end of an item or of the list is reached */
	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	/** The order of playback */
	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	/** Why playback moves to the next item */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/** How the playlist came to be */
	public enum Type { MANUAL, GENERATED }

	public String id;
	public String title;
	/** Class name of the activity the playlist belongs to */
	public String ownerClassName;
	/** Asset folder of the items; "" is the asset root */
	public String folder = "";
	public Type type = Type.MANUAL;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	/** How playback advances after an item; 0 lets next() follow the repeat mode */
	public int advanceMode;
	/** Where the tracks were expanded from; null when read from a file */
	public PlaylistExpander.SourceType source;
	/** The items the playlist was built on, kept when it is expanded again */
	public List<AudioItem> entries = new ArrayList<AudioItem>();
	/** The entries followed by the expanded tracks */
	public List<AudioItem> items = new ArrayList<AudioItem>();
	public long lastModified;
	public int version;
	public int flags;
	/** Saved position in ms of the current item */
	public volatile int playbackPosition;
	/** Set by AudioService while it plays an item of this playlist */
	public volatile boolean playing;

	/** Index of the current item, -1 for none */
	private int currentIndex = -1;

	/**
	 * Create a playlist from the one a loader has read.
	 * @param loader the loader whose load() ended in DONE
	 * @param context the context it was loaded with
	 */
	public Playlist(final PlaylistLoader loader, final Context context) {
		// Reads the loader's private playlist, so load() must have finished; items is the loaded
		// list itself, not a copy, and fields the JSON does not hold keep their defaults.
		final Playlist saved = loader.playlist;
		this.id = saved.id;
		this.title = saved.title;
		this.ownerClassName = saved.ownerClassName;
		this.shuffleMode = saved.shuffleMode;
		this.repeatMode = saved.repeatMode;
		this.items = saved.items;
		this.currentIndex = saved.currentIndex;
	}

	/**
	 * Create a playlist from an expander's settings and tracks.
	 * @param expander the expander
	 */
	private Playlist(final PlaylistExpander expander) {
		this.id = expander.id;
		this.title = expander.title;
		this.ownerClassName = expander.ownerClassName;
		this.type = expander.type;
		this.shuffleMode = expander.shuffleMode;
		this.repeatMode = expander.repeatMode;
		this.source = expander.source;
		this.lastModified = expander.lastModified;
		this.version = expander.version;
		this.flags = expander.flags;
		this.entries = expander.entries;
		// items is a new list of the entries followed by the tracks, while entries stays the
		// expander's own list object. With 2 entries and 3 tracks, indexes 0 and 1 are the entries
		// and 2 to 4 are the tracks.
		this.items.addAll(expander.entries);
		this.items.addAll(expander.tracks);
	}

	/**
	 * Read a playlist from the JSON object PlaylistLoader.write saves.
	 * @param json the saved object
	 * @throws JSONException when a value is missing or of the wrong kind
	 */
	private Playlist(final JSONObject json) throws JSONException {
		// A missing id, title or owner becomes null; a missing mode, item list or index throws
		// JSONException, and an unknown mode name throws IllegalArgumentException from valueOf.
		this.id = json.optString("id", null);
		this.title = json.optString("title", null);
		this.ownerClassName = json.optString("ownerClassName", null);
		this.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
		this.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
		final JSONArray array = json.getJSONArray("items");
		for (int i = 0; i < array.length(); i++) {
			final JSONObject o = array.getJSONObject(i);
			// Every item needs all seven keys; a single missing one fails the whole playlist.
			final AudioItem item = new AudioItem(o.getString("url"), o.getString("title"), o.getString("description"), TrackType.valueOf(o.getString("trackType")));
			item.artist = o.getString("artist");
			item.album = o.getString("album");
			item.year = o.getString("year");
			this.items.add(item);
		}
		// Restored as saved and not checked against the item count; get() returns null when it is
		// out of range.
		this.currentIndex = json.getInt("currentIndex");
	}

	/**
	 * The class needs no set-up of its own: loading and initializing it before its fields are
	 * compared is all this call does.
	 */
	static void ensureInitialized() {
	}

	/**
	 * Check whether the activity has its own playlist manager, the service named after its
	 * class with "_PlaylistManager" appended, declared in the manifest.
	 * @param context the activity
	 * @return true when the manager service is declared
	 */
	static boolean isExpandable(final Context context) {
		try {
			// The component uses the context's own package and its class name plus the suffix,
			// e.g. com.x.Main gives com.x.Main_PlaylistManager; getServiceInfo throws
			// NameNotFoundException when the manifest declares no such service.
			context.getPackageManager().getServiceInfo(new ComponentName(context, context.getClass().getName() + "_PlaylistManager"), 0);
			return true;
		}
		catch (final PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public int size() {
		return this.items.size();
	}

	/**
	 * @param index the index
	 * @return the item at the index, or null when the index is not valid
	 */
	public AudioItem get(final int index) {
		return this.isValidIndex(index) ? this.items.get(index) : null;
	}

	public boolean isValidIndex(final int index) {
		return index >= 0 && index < this.items.size();
	}

	public int getCurrentIndex() {
		return this.currentIndex;
	}

	/**
	 * Stores any value without checking it; get() and getCurrent() turn an out-of-range index into
	 * null.
	 */
	public void setCurrentIndex(final int index) {
		this.currentIndex = index;
	}

	public boolean isCurrentIndex(final int index) {
		return index == this.currentIndex;
	}

	/**
	 * @return the current item, or null when there is none
	 */
	public AudioItem getCurrent() {
		return this.get(this.currentIndex);
	}

	/**
	 * Move to the next item. When a track ends under ONE_TRACK the index stays. Past the last
	 * item the list starts again at 0, unless the repeat mode is OFF: then the index is left as
	 * it was and -1 is returned.
	 * @param reason why playback moves on
	 * @return the new current index, or -1 when playback stops
	 */
	public int next(final AdvanceReason reason) {
		// Only a track ending under ONE_TRACK repeats the item; a MANUAL skip under ONE_TRACK
		// moves on and wraps just like ALL_TRACKS. An invalid current index falls through to the
		// normal advance.
		if (reason == AdvanceReason.TRACK_ENDED && this.repeatMode == RepeatMode.ONE_TRACK && this.isValidIndex(this.currentIndex)) {
			return this.currentIndex;
		}
		int index = this.currentIndex + 1;
		// With 3 items at index 2, ALL_TRACKS gives 0, while OFF returns -1 and leaves the index
		// at 2. From the initial -1 on a non-empty list the result is 0.
		if (index >= this.items.size()) {
			// The empty check matters when repeat is on: without it index 0 would be stored for a
			// list with no items.
			if (this.repeatMode == RepeatMode.OFF || this.items.isEmpty()) {
				return -1;
			}
			index = 0;
		}
		this.currentIndex = index;
		return index;
	}

	/**
	 * Move to the previous item. Before the first item the list goes on at the last one,
	 * unless the repeat mode is OFF: then it stays at 0.
	 * @return the new current index, or -1 for an empty playlist
	 */
	public int previous() {
		if (this.items.isEmpty()) {
			return -1;
		}
		int index = this.currentIndex - 1;
		if (index < 0) {
			// With 4 items at index 0, OFF stays at 0, while ONE_TRACK or ALL_TRACKS go to 3. From
			// the initial -1 the index is -2 and is handled the same way.
			index = this.repeatMode == RepeatMode.OFF ? 0 : this.items.size() - 1;
		}
		this.currentIndex = index;
		return index;
	}

	/**
	 * @param other another playlist or null
	 * @return true when both have the same id and the same owner
	 */
	public boolean isSamePlaylist(final Playlist other) {
		// Items, modes and index are not compared, so two saves of one playlist with different
		// content still count as the same.
		return other != null && ObjectUtils.equal(this.id, other.id) && ObjectUtils.equal(this.ownerClassName, other.ownerClassName);
	}

	/**
	 * @param index the index of an item
	 * @return the key the audio cache keeps the item under, its url; null when there is no item
	 */
	public String getItemKey(final int index) {
		final AudioItem item = this.get(index);
		return item != null ? item.url : null;
	}

	/**
	 * Builds a playlist from tracks given as four parallel string arrays (files, titles,
	 * descriptions, track types: one entry per track), with the id, type, modes, owner and
	 * source set on it. The manager expands on its worker thread and may cancel meanwhile.
	 */
	public static class PlaylistExpander {

		/** Where the tracks come from */
		public enum SourceType { RESOURCE_ARRAYS }

		public enum State { PENDING, EXPANDING, DONE, CANCELLED }

		public String id;
		public String title;
		public String ownerClassName;
		public Type type = Type.MANUAL;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public SourceType source;
		public long lastModified;
		public int version;
		public int flags;
		/**
		 * PENDING until expand starts, then EXPANDING, then DONE or CANCELLED; cancel() may set
		 * CANCELLED from another thread at any point.
		 */
		public volatile State state = State.PENDING;

		/** The entries kept at the head of the built playlist */
		private final List<AudioItem> entries;

		/** The tracks read from the arrays */
		private final List<AudioItem> tracks = new ArrayList<AudioItem>();

		/** Set by cancel(); kept apart from state so a late DONE cannot hide it */
		private volatile boolean cancelled;

		/**
		 * Create an expander for a new playlist owned by the given context.
		 * @param context the activity the playlist belongs to
		 */
		public PlaylistExpander(final Context context) {
			this(null, new ArrayList<AudioItem>());
			// The owner is the concrete class of the context, so the playlist is tied to that
			// activity's class name.
			this.ownerClassName = context.getClass().getName();
		}

		/**
		 * Create an expander that builds on an existing playlist's entries.
		 * @param id the playlist id
		 * @param entries the entries to keep
		 */
		public PlaylistExpander(final String id, final List<AudioItem> entries) {
			this.id = id;
			// Kept by reference and later handed to the built playlist as its entries.
			this.entries = entries;
		}

		/**
		 * Add one track per entry of the arrays.
		 * @param files the asset file names or URLs
		 * @param titles the titles
		 * @param descriptions the descriptions
		 * @param types the track types ("audio", "live_stream")
		 */
		public void setTracks(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// The other three arrays are indexed by the positions in files, so each must be at
			// least as long as files; a cancel stops the loop between tracks and keeps the tracks
			// added so far.
			for (int i = 0; i < files.length && !this.cancelled; i++) {
				this.tracks.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.parse(types[i])));
			}
		}

		/**
		 * Expand the arrays into tracks, as setTracks does, keeping the state up to date.
		 * @return this expander, to build() the result
		 */
		public PlaylistExpander expand(final String[] files, final String[] titles, final String[] descriptions, final String[] types) {
			// Calling expand again adds to the tracks already read, since the list is never
			// cleared.
			this.state = State.EXPANDING;
			this.source = SourceType.RESOURCE_ARRAYS;
			this.setTracks(files, titles, descriptions, types);
			// Decided from the cancel flag, so a cancel made during the loop ends in CANCELLED
			// rather than DONE.
			this.state = this.cancelled ? State.CANCELLED : State.DONE;
			return this;
		}

		/**
		 * @return a new playlist with this expander's settings, entries and tracks
		 */
		public Playlist build() {
			return new Playlist(this);
		}

		/** Stop a running expansion */
		public void cancel() {
			this.cancelled = true;
			this.state = State.CANCELLED;
		}

		public boolean isCancelled() {
			return this.cancelled;
		}
	}

	/**
	 * Saves a playlist as JSON text (id, title, owner, modes, items, current index and the
	 * time it was saved) and reads it back from the app's private file.
	 */
	public static class PlaylistLoader {

		public enum State { LOADING, SAVING, DONE, ERROR, CANCELLED }

		/** The time the playlist was saved, in ms since the epoch */
		public volatile long timestamp;

		/**
		 * null until load starts and never changed by write; nothing in this class sets CANCELLED,
		 * so a cancel comes from another thread writing this field.
		 */
		public volatile State state;

		/** The playlist to write, or the one read */
		private Playlist playlist;

		/** Create a loader to load() a playlist */
		public PlaylistLoader() {
		}

		/**
		 * Create a loader to write() a playlist.
		 * @param playlist the playlist to save
		 */
		public PlaylistLoader(final Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Read the playlist from a private file. State ends DONE, or ERROR when the text
		 * cannot be parsed; a cancel while reading leaves it CANCELLED.
		 * @param context the context whose private files to read
		 * @param filename the file name
		 * @throws FileNotFoundException when there is no such file
		 * @throws IOException when reading fails
		 */
		public void load(final Context context, final String filename) throws FileNotFoundException, IOException {
			// If opening or reading throws, state stays LOADING, because the exception leaves
			// before any outcome is set.
			this.state = State.LOADING;
			final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			final InputStream in = context.openFileInput(filename);
			try {
				final byte[] buffer = new byte[8192];
				// The whole file is read into memory first, since the JSON text must be complete
				// before it can be parsed.
				for (int n; (n = in.read(buffer)) != -1;) {
					bytes.write(buffer, 0, n);
				}
			}
			finally {
				in.close();
			}
			// A cancel set while reading skips parsing and keeps state CANCELLED.
			if (this.isCancelled()) {
				return;
			}
			try {
				final JSONObject json = new JSONObject(bytes.toString("UTF-8"));
				this.playlist = new Playlist(json);
				// A missing timestamp throws after playlist has already been replaced, so state
				// becomes ERROR with the new playlist kept.
				this.timestamp = json.getLong("timestamp");
				// A cancel during parsing wins over DONE.
				if (this.state == State.LOADING) {
					this.state = State.DONE;
				}
			}
			catch (final JSONException | IllegalArgumentException e) {
				// IllegalArgumentException comes from an unknown mode or track type name passed to
				// valueOf.
				this.state = State.ERROR;
			}
		}

		/**
		 * Write the playlist as JSON text, stamped with the current time.
		 * @param out the stream to write to
		 * @throws IOException when writing fails
		 */
		public void write(final DataOutputStream out) throws IOException {
			final Playlist playlist = this.playlist;
			// One time value goes both into the JSON and into timestamp, so the field matches the
			// file.
			final long savedAt = System.currentTimeMillis();
			try {
				final JSONArray items = new JSONArray();
				for (final AudioItem item : playlist.items) {
					items.put(new JSONObject().put("url", item.url).put("title", item.title).put("description", item.description)
							.put("trackType", item.trackType.name()).put("artist", item.artist).put("album", item.album).put("year", item.year));
				}
				final JSONObject json = new JSONObject().put("id", playlist.id).put("title", playlist.title)
						.put("ownerClassName", playlist.ownerClassName).put("shuffleMode", playlist.shuffleMode.name())
						.put("repeatMode", playlist.repeatMode.name()).put("currentIndex", playlist.currentIndex)
						.put("timestamp", savedAt).put("items", items);
				out.write(json.toString().getBytes("UTF-8"));
			}
			catch (final JSONException e) {
				// Wrapping leaves callers a single failure type, since they already handle
				// IOException from the stream.
				throw new IOException(e);
			}
			// Set only after the bytes are written; a failed write leaves the previous timestamp.
			this.timestamp = savedAt;
		}

		public boolean isCancelled() {
			return this.state == State.CANCELLED;
		}
	}
}
