/*
 * Holds the cache's state for one sound URL as plain public fields that its users read and write
 * directly, plus one shared instance that stands for any URL the cache has no entry for.
 */
package com.dranoto.dog.sounds;

/**
 * One entry of the audio cache: the state of the sound at one URL and, once it is downloaded,
 * the file holding it.
 */
public class CacheItem {
    /**
     * Where a cached sound stands, from the download to the player.
     */
    public enum CacheItemState {
        NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * Built once with state NONE, cached false and zero counters; empty() hands out this same
     * object every time, so any change to it would show for every unknown URL.
     */
    private static final CacheItem EMPTY = new CacheItem();

    /** True while the file at filename holds the whole sound. */
    public boolean cached;
    /** Path of the cache file, "" when none was given yet. */
    public String filename = "";
    public CacheItemState state = CacheItemState.NONE;
    /** Bytes downloaded so far. */
    public int progress;
    /** Saved playback position in ms. */
    public int playbackPosition;

    /**
     * @return the shared item standing for a URL the cache does not know; never change it
     */
    static CacheItem empty() {
        return EMPTY;
    }
}
