/*
 * Saves an audio cache map to its private file on a worker thread. Each start first puts the
 * service in the foreground with a notification; the IntentService queue then hands the request to
 * onHandleIntent. There the map that AudioCacheService registered under FILENAME is looked up and
 * written. A missing registration and a write failure both report ERROR, success reports SAVED,
 * and either broadcast carries FILENAME.
 */
package com.dranoto.dog.sounds;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (see {@link AudioCacheService#getCacheMap}) to
 * the private file of that name, and reports SAVED or ERROR with FILENAME.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * A service started with startForegroundService must call startForeground soon after each
     * start; this shows a quiet notification on the "audio_cache" channel of AudioCacheService.
     */
    static void enterForeground(final Service service, final int id) {
        final Notification notification = new NotificationCompat.Builder(service, "audio_cache")
                .setContentTitle(service.getString(R.string.audio_cache_saving))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.ic_menu_save)
                .setShowWhen(false)
                .build();
        // Every start uses the same id, so repeated starts update one notification instead of
        // adding more.
        service.startForeground(id, notification);
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        // Runs before super.onStartCommand, so the foreground call happens on every start, even
        // when the request only queues behind earlier ones.
        enterForeground(this, R.id.audio_cache_saver_notification);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
        final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so a name with no registered map reports ERROR without writing
        // anything.
        String result = "ERROR";
        if (cacheMap != null) {
            try {
                cacheMap.save(this, filename);
                result = "SAVED";
            }
            catch (final IOException e) {
                e.printStackTrace();
            }
        }
        final Intent i = new Intent("com.dranoto.dog.sounds.AudioCacheSaver.broadcast." + result);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(i);
    }
}
