/*
 * Declares what a client asks of the audio cache. It can start or queue downloads of remote
 * sounds, delete a cached file, and read or set the fields of each URL's entry.
 */
package com.dranoto.dog.sounds;

import android.app.PendingIntent;

/**
 * What a client of the audio cache asks of it: downloads of remote sounds into the cache, the
 * state of each cached URL, and the removal of a cached file.
 */
interface AudioCacheApi {
    /**
     * Downloads the URL into the cache unless it is there already.
     * @param url the remote sound
     * @param overwrite download again even when a cached file exists
     * @param autoplay send autoplayIntent once the file is downloaded
     * @param autoplayIntent what plays the sound, or null
     * @return true when the URL is cached, downloading or its download started
     */
    boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    /**
     * Queues a download that neither overwrites nor autoplays.
     * @param key the remote sound
     * @return as {@link #download}
     */
    boolean enqueueDownload(String key);

    /**
     * Deletes the cached file of the URL.
     * @param url the remote sound
     * @return true when the URL was cached and its deletion began
     */
    boolean deleteItem(String url);

    /**
     * The setters take the sound's URL as key and write one field of its entry: the complete flag,
     * the state, the download progress, or the playback position in ms.
     */
    void setCacheFlag(String key, boolean complete);

    void setItemStatus(String key, CacheItem.CacheItemState status);

    void setItemProgress(String key, int progress);

    void setPlaybackPosition(String key, int ms);

    /**
     * @return the entry of the key, or the empty item when there is none
     */
    CacheItem getItem(String key);

    /**
     * hasItem asks whether an entry exists at all; isCached asks about its cached flag, so an
     * entry can exist without being cached.
     */
    boolean hasItem(String key);

    boolean isCached(String key);

    /**
     * @return the path of the key's cache file, "" when there is none
     */
    String getItemPath(String key);
}
