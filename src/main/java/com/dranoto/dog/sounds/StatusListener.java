package com.dranoto.dog.sounds;

/**
 * Told of every change of state of an entry in an {@link AudioCacheMap}.
 */
interface StatusListener {
    /**
     * @param key the URL of the entry
     * @param status its new state
     */
    void onStatusChanged(String key, CacheItem.CacheItemState status);
}
