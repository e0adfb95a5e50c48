/*
 * Marks a downloaded sound as cached in a named cache file, on a worker thread while in the
 * foreground. Only SET_DOWNLOADED is handled. For it, the entry for KEY gets PATH, the cached flag
 * and the DOWNLOADED state, and the map is then saved. That is the registered map when one exists,
 * otherwise one loaded from the file, or an empty one when the file is absent. The SAVED or ERROR
 * reply copies every extra of the request, so its receiver gets the autoplay details back.
 */
package com.dranoto.dog.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a download in a cache file other than the service's current one: SET_DOWNLOADED marks
 * KEY as downloaded at PATH in the file AUDIO_CACHE_FILENAME, then reports SAVED or ERROR with
 * the request's extras (KEY, PATH, AUTOPLAY and AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        AudioCacheSaver.enterForeground(this, R.id.audio_cache_updater_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        if (!"com.dranoto.dog.sounds.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            // Any other action returns before the broadcast, so its sender hears nothing back.
            return;
        }
        final String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.dranoto.dog.sounds.extra.KEY");
        String result = "SAVED";
        try {
            // A map still registered under the name is the one its next save writes, so the
            // download is recorded there; otherwise in the map read from the file.
            AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
            if (cacheMap == null) {
                cacheMap = new AudioCacheMap(null);
                try {
                    cacheMap.load(this, filename);
                }
                catch (final FileNotFoundException e) {
                    // The file is written for the first time
                }
            }
            cacheMap.setPath(key, intent.getStringExtra("com.dranoto.dog.sounds.extra.PATH"));
            cacheMap.setFlag(key, true);
            // A map loaded here has no status listener, so this state change is silent unless the
            // map is the registered one.
            cacheMap.setStatus(key, CacheItem.CacheItemState.DOWNLOADED);
            cacheMap.save(this, filename);
        }
        catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        final Intent i = new Intent("com.dranoto.dog.sounds.AudioCacheUpdater.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // putExtras copies all of the request's extras into the reply, AUTOPLAY_INTENT included.
        i.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
