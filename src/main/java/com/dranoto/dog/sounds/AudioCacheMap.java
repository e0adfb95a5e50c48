/*
 * Holds one CacheItem per key, a sound URL, in a concurrent map. Lookups never return null, and
 * setters create entries on demand. Only setStatus reports to statusListener, and only when the
 * state really changes. save writes a snapshot as a count followed by records in fixed field
 * order. load reads that order back, adding to the entries already held, and mergeInto copies
 * another map's entries in. Sound files sit in a fixed folder on external storage under names from
 * newItemPath.
 */
package com.dranoto.dog.sounds;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: one {@link CacheItem} per URL. The service changes it on the main thread while
 * the cache sync task and the saver read it in the background. It is kept in a private file of
 * the app; the sound files themselves are in {@link #getCacheDirectory()} on external storage.
 */
public class AudioCacheMap {
    /**
     * Told of the result of deleting a cached file.
     */
    interface DeleteCallback {
        /**
         * @param filename the key of the entry
         * @param path the file
         * @param isSuccess true when the file was deleted
         */
        void onDeleteResult(String filename, String path, boolean isSuccess);
    }

    /** Stands for no cache at all; it is never given listeners. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Told of every change of an entry's state; null means nobody. */
    StatusListener statusListener;
    /**
     * Given at construction and may be null.
     */
    DeleteCallback deleteListener;
    /**
     * A ConcurrentHashMap, so background readers such as save's snapshot can iterate while the
     * main thread adds entries, without ConcurrentModificationException.
     */
    private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    /**
     * @param deleteListener told of deletions, or null
     */
    AudioCacheMap(final DeleteCallback deleteListener) {
        this.deleteListener = deleteListener;
    }

    boolean hasItem(final String key) {
        return items.containsKey(key);
    }

    /**
     * @return the entry of the key, or the empty item when there is none
     */
    CacheItem getItem(final String key) {
        final CacheItem item = items.get(key);
        // A missing key yields the shared empty item instead of null, so isCached, getItemPath and
        // getState read its fields directly.
        return item != null ? item : CacheItem.empty();
    }

    boolean isCached(final String key) {
        return getItem(key).cached;
    }

    /**
     * @return the path of the key's file, "" when there is none
     */
    String getItemPath(final String key) {
        return getItem(key).filename;
    }

    /**
     * @return the state of the URL's entry, NONE when there is none
     */
    CacheItem.CacheItemState getState(final String url) {
        return getItem(url).state;
    }

    /**
     * The setters add an entry for a key the map does not hold yet.
     */
    private CacheItem obtainItem(final String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            // The new item is stored before it is returned, so the caller's field write lands in
            // the map.
            items.put(key, item);
        }
        return item;
    }

    /**
     * Sets the entry's state and tells the status listener when the state changed.
     */
    void setStatus(final String key, final CacheItem.CacheItemState state) {
        final CacheItem item = obtainItem(key);
        // Setting the state it already has changes nothing and fires no callback.
        if (item.state != state) {
            item.state = state;
            if (statusListener != null) {
                statusListener.onStatusChanged(key, state);
            }
        }
    }

    void setFlag(final String key, final boolean cached) {
        obtainItem(key).cached = cached;
    }

    void setProgress(final String key, final int progress) {
        obtainItem(key).progress = progress;
    }

    void setPath(final String key, final String path) {
        obtainItem(key).filename = path;
    }

    void setPlaybackPosition(final String key, final int ms) {
        obtainItem(key).playbackPosition = ms;
    }

    /**
     * @return the folder of the cached sounds: the app's folder on external storage
     */
    String getCacheDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.dranoto.dog.sounds/cache").getAbsolutePath();
    }

    /**
     * @return a path in the cache directory not used before, ending with the URL's file name
     */
    String newItemPath(final String url) {
        // A URL whose path ends in /bark.mp3 gives bark.mp3, so at time t ms the file is
        // t_bark.mp3 in the cache folder; a URL with no path segment gives t_audio.
        final String name = Uri.parse(url).getLastPathSegment();
        return new File(getCacheDirectory(), System.currentTimeMillis() + "_" + (name != null ? name : "audio")).getAbsolutePath();
    }

    /**
     * Adds the entries of other to this map; under the same key other's entry wins.
     */
    void mergeInto(final AudioCacheMap other) {
        // putAll stores other's item objects themselves, so afterwards both maps share those
        // instances, and a setter on one shows in the other.
        items.putAll(other.items);
    }

    /**
     * Writes the map to a private file of the app, replacing it.
     */
    void save(final Context context, final String filename) throws IOException {
        // Copying first fixes the entry set, so the count written matches the records that follow
        // even if the main thread adds entries meanwhile.
        final Map<String, CacheItem> snapshot = new HashMap<String, CacheItem>(items);
        final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)));
        try {
            // Layout: an int count, then for each entry the key, the cached flag, the path, the
            // state's name, the progress and the playback position; load must read them in exactly
            // this order.
            out.writeInt(snapshot.size());
            for (final Map.Entry<String, CacheItem> entry : snapshot.entrySet()) {
                final CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeBoolean(item.cached);
                out.writeUTF(item.filename);
                // The state is stored by enum name, so renaming a constant makes valueOf reject
                // older files on load.
                out.writeUTF(item.state.name());
                out.writeInt(item.progress);
                out.writeInt(item.playbackPosition);
            }
        }
        finally {
            out.close();
        }
    }

    /**
     * Adds the entries kept in a private file of the app.
     * @throws java.io.FileNotFoundException when there is no such file
     */
    void load(final Context context, final String filename) throws IOException {
        final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
        try {
            // A count of zero or less reads no records. Read entries are added to what the map
            // holds, and a key already present is replaced by the file's entry.
            for (int count = in.readInt(); count > 0; count--) {
                final String key = in.readUTF();
                final CacheItem item = new CacheItem();
                item.cached = in.readBoolean();
                item.filename = in.readUTF();
                item.state = CacheItem.CacheItemState.valueOf(in.readUTF());
                item.progress = in.readInt();
                item.playbackPosition = in.readInt();
                items.put(key, item);
            }
        }
        finally {
            in.close();
        }
    }
}
