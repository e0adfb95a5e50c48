/*
 * Loads a saved audio cache file on a worker thread and reports the outcome as a local broadcast.
 * Each request reads FILENAME into a fresh map. A missing file yields FILE_NOT_FOUND and any other
 * read error yields ERROR. Every broadcast carries FILENAME and echoes MERGE_AND_DELETE, which is
 * false when the request lacked it, so the receiver knows what to do with the loaded map.
 */
package com.dranoto.dog.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file FILENAME into a new cache map, registers it under that name (see
 * {@link AudioCacheService#registerCache}) and reports LOADED, FILE_NOT_FOUND or ERROR with
 * FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
        // A new map per request with no delete listener; a failed load leaves it unregistered and
        // it is dropped.
        final AudioCacheMap cacheMap = new AudioCacheMap(null);
        String result;
        try {
            cacheMap.load(this, filename);
            // Registered before LOADED is sent: the service picks the map up by name.
            AudioCacheService.registerCache(filename, cacheMap);
            result = "LOADED";
        }
        catch (final FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (final IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The result becomes the action's last segment, for example the action ending in
        // broadcast.FILE_NOT_FOUND when there is no saved file yet.
        final Intent i = new Intent("com.dranoto.dog.sounds.AudioCacheLoader.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.FILENAME", filename);
        i.putExtra("com.dranoto.dog.sounds.extra.MERGE_AND_DELETE", intent.getBooleanExtra("com.dranoto.dog.sounds.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
