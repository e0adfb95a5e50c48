/*
 * Runs as an Android service that owns the active audio cache map, starts downloads into it and
 * keeps that map saved to and loaded from named cache files. Work is handed to separate services
 * (FileDownloader, AudioCacheSaver, AudioCacheLoader, AudioCacheUpdater) by intents. Their reports
 * come back as local broadcasts to four inner receivers, which update the map and re-broadcast the
 * service's own AudioCache events. A static registry maps cache filenames to maps so those
 * services and this one reach the same map by name. The in-flight save and load names, the change
 * and save timestamps, and the count of running downloads are shared by all receivers and decide
 * when to save again and when to leave the foreground.
 */
package com.dranoto.dog.sounds;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the audio cache map, downloads sounds into the cache and persists the map
 * through the saver, loader and updater services.
 */
public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Public no-argument constructor, which the Android framework needs to create the service
     * itself.
     */
    public AudioCacheService() {
    }

    /**
     * Name of the cache file the active map belongs to, or empty when none. SAVE and LOAD requests
     * without a filename fall back to it, and each download is stamped with it so its reports can
     * be matched to the right cache.
     */
    String currentFilename = "";
    /**
     * Active map that every accessor reads and writes. It is replaced by switchCache and by a
     * merge-and-delete load, and set to null in onDestroy, which is why the public accessors check
     * for null.
     */
    AudioCacheMap cacheMap;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Static registry from cache filename to map, shared by every instance and created lazily by
     * registerCache. Until the first registration it is null, and getCacheMap then returns null.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the file whose save is running, empty when none. startSave drops a request for this
     * same name, and the saver receiver clears it once the saver reports on that file.
     */
    private String savingFilename;
    /**
     * Name of the file whose load is running, empty when none. loadFile drops a second request for
     * this name until the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * Name of a file closed while its save ran. Its map stays registered, since the saver looks it
     * up by name, until the saver reports back.
     */
    private String closingFilename;
    /**
     * Name of a load to start once the running save reports back. The saver receiver passes it to
     * loadFile and then resets it, whatever the outcome of the save.
     */
    private String pendingLoadFilename = "";
    /**
     * Wall-clock millis of the last SAVED report for the saving file, compared with lastChangeTime
     * by hasUnsavedChanges.
     */
    private long lastSaveTime;
    /**
     * Wall-clock millis of the last change. It is stamped by every status change, by playback
     * positions and by completed loads and merges.
     */
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Count of downloads this service started and has not yet seen end. It rises only when a
     * download is actually launched. Each end report lowers it and clamps it at zero, and reaching
     * zero saves the map and leaves the foreground.
     */
    private int activeDownloads;
    /**
     * URLs whose downloads are in flight. It is set back to null whenever it empties, so every
     * reader checks for null first. isDownloading uses it to stop the same URL from being started
     * twice.
     */
    private Set<String> pendingDownloads;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Handed to every map made active. It turns the outcome of a delete the map performs into
     * either a DELETED broadcast or an ERROR broadcast carrying the unable_to_delete_file message.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleteResult(final String filename, final String path, final boolean isSuccess) {

            if (isSuccess) {
                broadcastDeleted(filename, path);
            }
            else {
                broadcastErrorFor(filename, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Attached to the active map. Each item status change stamps lastChangeTime, so the next
     * saveIfChanged writes it. The change is sent as a STATUS_CHANGE broadcast with the enum name
     * and file key, then passed to the optional listener.
     */
    private StatusListener statusListener = new StatusListener() {
        @Override
        public final void onStatusChanged(final String key, final CacheItem.CacheItemState status) {
            lastChangeTime = System.currentTimeMillis();
            Intent i;
            i = new Intent();
            i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.STATUS_CHANGE");
            i.addCategory(Intent.CATEGORY_DEFAULT);
            i.putExtra("com.dranoto.dog.sounds.extra.STATUS", status.name());
            i.putExtra("com.dranoto.dog.sounds.extra.FILE", key);
            localBroadcastManager.sendBroadcast(i);
            if (listener != null) {
                listener.onStatusChanged(key, status);
            }
        }
    };
    /**
     * Optional second observer of status changes, called after the broadcast only when non-null.
     */
    private StatusListener listener;

    /**
     * Reads a per-file flag from the private preferences named AudioCacheService, under the key
     * notfound_ plus the filename. An empty name returns false without reading the preferences.
     * The filename must not be null, since its length is read directly.
     */
    static boolean isNotFound(final Context context, final String filename) {
        boolean isNotFound = false;

        if (filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                isNotFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }

        return isNotFound;
    }

    /**
     * Sets the notfound_ flag that isNotFound reads. apply() writes the preferences
     * asynchronously. Null or empty names are ignored.
     */
    private static void markNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            final SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this instance, through which clients call the
        // service's methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Sends within the app process only, as LocalBroadcastManager does, with the source URI and
     * the local path of the finished item.
     */
    final void broadcastDownloaded(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", key);
        i.putExtra("com.dranoto.dog.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Same shape as broadcastDownloaded under the DELETED action. Both delete paths use it: the
     * map's delete callback and deleteItem's own task.
     */
    final void broadcastDeleted(String key, String path) {
        Intent i = new Intent();
        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", key);
        i.putExtra("com.dranoto.dog.sounds.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(i);
    }

    @Override
    public void onCreate() {
        // Order matters here: the broadcast manager must exist before any receiver is registered
        // or a listener fires, and the notification channel must exist before a download calls
        // startForeground on it.
        super.onCreate();

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        // On Android 8 and later a notification needs a channel. The audio_cache id created here
        // is the one getNotificationBuilder uses. Low importance with no badge, lights or
        // vibration keeps the download notice quiet, and it is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW
            );
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // A map is made only when none is set or the current one is the EMPTY constant, so the
        // status listener below is never attached to that shared constant.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(deleteListener);
        }
        cacheMap.statusListener = statusListener;

        // Registered once for all five downloader report actions. DEFAULT is added to the filter
        // because an intent matches only when the filter holds every category the intent carries.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dranoto.dog.sounds.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dranoto.dog.sounds.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dranoto.dog.sounds.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dranoto.dog.sounds.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dranoto.dog.sounds.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dranoto.dog.sounds.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dranoto.dog.sounds.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dranoto.dog.sounds.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // A fresh saver receiver starts with no save in flight.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                // A fresh loader receiver starts with no load in flight.
                loadingFilename = "";
            }
        }

        // The updater records downloads into cache files other than the current one. These reports
        // end the count of downloads the downloader receiver handed over to it.
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.dranoto.dog.sounds.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dranoto.dog.sounds.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dranoto.dog.sounds.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so that no late worker report changes the map while it
        // is being released.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs before cacheMap is cleared, since startSave ignores a null source. Any change since
        // the last save is written under currentFilename.
        saveIfChanged();

        if (cacheMap != null) {
            // The map may outlive this instance in the static registry, so its callbacks into this
            // service are detached.
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action, which must be present because it is compared directly.
     * START_NOT_STICKY means the system does not recreate the service with a null intent after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if (action.equals("com.dranoto.dog.sounds.AudioCache.action.START")) {
            // Starting the service is all this action does
        }
        else if (action.equals("com.dranoto.dog.sounds.AudioCache.action.SAVE_CACHE")) {
            // With no filename given, the current file is used. If both are empty, startSave
            // ignores the request.
            String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSaveTime. For example, a change at 1500 after a save at 1000 saves, and no
            // change since then skips.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.dranoto.dog.sounds.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || this.hasUnsavedChanges()) {
                this.saveFile(filename);
            }
        }
        else if (action.equals("com.dranoto.dog.sounds.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");

            if (filename == null || filename.length() == 0) {
                if (currentFilename != null && currentFilename.length() > 0) {
                    filename = currentFilename;
                }
            }

            // loadFile ignores an empty name and a name already being loaded.
            this.loadFile(filename);
        }
        else if (action.equals("com.dranoto.dog.sounds.AudioCache.action.SET_ITEM")) {
        }
        else if (action.equals("com.dranoto.dog.sounds.AudioCache.action.DOWNLOAD")) {
            // Missing boolean extras read as false, and a missing autoplay intent reads as null,
            // which download accepts.
            download(
                    intent.getStringExtra("com.dranoto.dog.sounds.extra.FROM_URI"),
                    intent.getBooleanExtra("com.dranoto.dog.sounds.extra.OVERWRITE", false),
                    intent.getBooleanExtra("com.dranoto.dog.sounds.extra.AUTOPLAY", false),
                    intent.getParcelableExtra("com.dranoto.dog.sounds.extra.AUTOPLAY_INTENT")
            );
        }
        else if (action.equals("com.dranoto.dog.sounds.AudioCache.action.DELETE")) {
            // A missing FROM_URI extra gives null, which deleteItem refuses.
            this.deleteItem(intent.getStringExtra("com.dranoto.dog.sounds.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all have unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Puts a map under a filename, or removes the entry when the map is null. Null or empty
     * filenames are ignored. ConcurrentHashMap rejects null keys and values, which these guards
     * never pass.
     */
    public static void registerCache(String filename, AudioCacheMap cacheMap) {
        if (filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<String,AudioCacheMap>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, for an unregistered name, or when nothing was ever
     * registered.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        AudioCacheMap result = null;
        if (cacheMaps != null && filename != null && filename.length() > 0) {
            result = cacheMaps.get(filename);
        }
        return result;
    }

    /**
     * Unsaved means a change stamped after the last successful save. Both start at zero, so a
     * fresh instance counts as unsaved only after its first change.
     */
    private boolean hasUnsavedChanges() {
        boolean hasChanges = lastChangeTime > lastSaveTime;
        return hasChanges;
    }

    /**
     * Saves the active map under currentFilename. Nothing happens when no file is current or when
     * that file's save is already running.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSave(currentFilename, cacheMap);
        }
    }

    /**
     * The map is registered before the saver starts, so the saver can look it up by the filename
     * in the intent. A request for a file already being saved is dropped, not queued.
     * ContextCompat starts the saver as a foreground service on Android 8 and later, and plainly
     * on older releases.
     */
    private void startSave(String filename, AudioCacheMap source) {
        if (filename != null && filename.length() > 0 && source != null && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            registerCache(filename, source);
            intent.putExtra("com.dranoto.dog.sounds.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused, so each progress update and each new download changes the same
        // notification. It stays ongoing, alerts only once, and uses the audio_cache channel.
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(),
                    "audio_cache"
            )
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false)
            ;
        }
        return notificationBuilder;
    }

    /**
     * Generic error with an empty FILE extra and no message text.
     */
    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.FILE", "");
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Error tied to one item or file, carrying a readable message.
     */
    final void broadcastErrorFor(String filename, String message) {
        Intent i = new Intent();
        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.ERROR_MESSAGE", message);
        i.putExtra("com.dranoto.dog.sounds.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String filename) {
        Intent i = new Intent();
        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String filename) {
        Intent i = new Intent();
        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.dranoto.dog.sounds.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(i);
    }

    /**
     * Always saves the active map under the given name. If that name differs from currentFilename,
     * startSave also registers the active map under it.
     */
    final void saveFile(String filename) {
        startSave(filename, cacheMap);
    }

    /**
     * If the name is unregistered, an empty map is registered for it, made active and filled by a
     * load. If the name is already registered, that map gets this service's listeners. When
     * deleteOldCache is set and a different map is active, mergeInto is called on the registered
     * map with the active one before the registered map takes over. No file is deleted here.
     */
    final void switchCache(String filename, boolean deleteOldCache) {
        AudioCacheMap source = getCacheMap(filename);
        boolean isNew = source == null;
        if (isNew) {
            cacheMap = new AudioCacheMap(deleteListener);
            cacheMap.statusListener = statusListener;
            registerCache(filename, cacheMap);
            loadFile(filename);
        }
        else {
            source.deleteListener = deleteListener;
            source.statusListener = statusListener;

            if (deleteOldCache && cacheMap != null && source != cacheMap) {
                source.mergeInto(cacheMap);
            }
            cacheMap = source;
        }
        // Set on both paths, so loader reports for this name are treated as the current file from
        // now on.
        currentFilename = filename;
    }

    /**
     * Stops using the named file. A running save of it still finds its map: the map leaves the
     * registry once the saver reports back.
     */
    final void closeCache(final String filename) {
        // The filename must not be null. Only the name is cleared; the active map stays in place,
        // so the accessors keep working on it.
        if (filename.equals(currentFilename)) {
            currentFilename = "";
        }
        if (filename.equals(savingFilename)) {
            closingFilename = filename;
        }
        else {
            registerCache(filename, null);
        }
    }

    final void loadFile(String filename) {
        // A second load of the file already loading is dropped. The loader runs as a plain started
        // service, not a foreground one.
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.dranoto.dog.sounds.extra.FILENAME", filename);
            loadingFilename = filename;
            this.startService(intent);

            // The deferred load is taken here when it matches, so the saver receiver does not
            // start it a second time.
            if (filename.equals(pendingLoadFilename)) {
                pendingLoadFilename = "";
            }
        }
    }

    /**
     * False for a null URL or when nothing is in flight.
     */
    final boolean isDownloading(String url) {
        boolean isDownloading = false;

        if (pendingDownloads != null && url != null) {
            isDownloading = pendingDownloads.contains(url);
        }

        return isDownloading;
    }

    private void addPendingDownload(String url) {
        if (pendingDownloads == null) {
            // ArraySet keeps each URL once, so the DOWNLOADING report adding a URL again does not
            // duplicate it.
            pendingDownloads = new android.support.v4.util.ArraySet<>();
        }
        pendingDownloads.add(url);
    }

    /**
     * Returns true when the URL is already downloading, when it is already cached with its file
     * present, or when a new download was started. Returns false with no map, with a null or empty
     * URL, or when the network is reported unavailable. For example, a cached URL whose file was
     * removed falls through and is downloaded again.
     */
    public final boolean download(String url, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean result = isDownloading(url);

        if (!result) {
            if (cacheMap != null && url != null && url.length() > 0) {
                // The cache shortcut skips the network and leaves activeDownloads unchanged. The
                // item is set to READY and an ALREADY_IN_CACHE broadcast is sent with its existing
                // path. The overwrite argument only bypasses this check.
                if (!overwrite && cacheMap.isCached(url)) {
                    String filename = cacheMap.getItemPath(url);
                    File file = new File(filename);
                    if (file.exists()) {
                        cacheMap.setStatus(url, CacheItem.CacheItemState.READY);
                        Intent i = new Intent();
                        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.ALREADY_IN_CACHE");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", url);
                        i.putExtra("com.dranoto.dog.sounds.extra.TO_PATH", filename);
                        localBroadcastManager.sendBroadcast(i);
                        return true;
                    }
                }

                if (NetworkStatus.isAvailable()) {
                    // Only a download that starts is counted and shown, so its end can stop the
                    // foreground.
                    Notification notification = getNotificationBuilder()
                            .setContentText("")
                            .build();

                    // Counted before startForeground, so the end report of this download is what
                    // can bring the count back to zero.
                    activeDownloads++;

                    // Each start reuses the same notification id, so starting a second download
                    // replaces the notice rather than adding one.
                    this.startForeground(R.id.audio_download_notification, notification);

                    // The status is set to QUEUED, and that change alone stamps lastChangeTime.
                    // The directory is created if needed before the new item path is chosen.
                    cacheMap.setStatus(url, CacheItem.CacheItemState.QUEUED);
                    File dir = new File(cacheMap.getCacheDirectory());
                    dir.mkdirs();
                    String filename = cacheMap.newItemPath(url);
                    cacheMap.setPath(url, filename);

                    Intent intent = new Intent(this, FileDownloader.class);
                    intent.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", url);
                    // The path is read back from the map after setPath, so the downloader writes
                    // where the map expects the item.
                    intent.putExtra("com.dranoto.dog.sounds.extra.TO_PATH", cacheMap.getItemPath(url));
                    intent.putExtra("com.dranoto.dog.sounds.extra.ACCEPT_HEADER", "audio/*");
                    intent.putExtra("com.dranoto.dog.sounds.extra.AUTOPLAY", autoplay);
                    // Names the cache file this download belongs to. If another file is current
                    // when the download ends, the receiver routes the result through the updater.
                    intent.putExtra("com.dranoto.dog.sounds.extra.AUDIO_CACHE_FILENAME", currentFilename);
                    intent.putExtra("com.dranoto.dog.sounds.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        intent.putExtra("com.dranoto.dog.sounds.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }
                    // The downloader is always told not to overwrite, whatever the overwrite
                    // argument was.
                    intent.putExtra("com.dranoto.dog.sounds.extra.OVERWRITE", false);

                    // MIME types the downloader is told to reject; only text/html is listed here.
                    ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                    unacceptableMimeTypes.add("text/html");
                    intent.putStringArrayListExtra("com.dranoto.dog.sounds.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                    this.startService(intent);

                    // Marked as pending after the downloader is started, so isDownloading reports
                    // it from here on.
                    addPendingDownload(url);
                    result = true;
                }
            }
        }

        return result;
    }

    /**
     * Passes through to the active map, and does nothing when no map is set, for example after
     * onDestroy. The same holds for setItemStatus and setItemProgress below.
     */
    public final void setCacheFlag(String key, boolean complete) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, complete);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheItemState status) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, status);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    /**
     * A position is no change of state, so it is marked here for the next save.
     */
    public final void setPlaybackPosition(final String key, final int ms) {
        if (cacheMap != null) {
            cacheMap.setPlaybackPosition(key, ms);
            // A position stamps a change only when a map exists, so with no map nothing becomes
            // due for saving.
            lastChangeTime = System.currentTimeMillis();
        }
    }

    /**
     * With no active map, an empty item from CacheItem.empty() is returned in place of null.
     */
    public final CacheItem getItem(String key) {
        CacheItem result;

        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        }
        else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * False when no map is active.
     */
    public final boolean hasItem(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }

        return result;
    }

    /**
     * False when no map is active.
     */
    public final boolean isCached(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }

        return result;
    }

    /**
     * Empty string when no map is active.
     */
    public final String getItemPath(String key) {
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getItemPath(key);
        }

        return result;
    }

    /**
     * Returns true once a delete is attempted: active map, non-empty URL, network reported
     * available, and item cached. A missing file is cleared synchronously to flag false and status
     * READY, with no broadcast. An existing file is deleted by an asynchronous task whose callback
     * updates the map and broadcasts.
     */
    public final boolean deleteItem(final String url) {
        boolean isDeleting = false;
        if (cacheMap != null && url != null && url.length() > 0 && NetworkStatus.isAvailable() && cacheMap.isCached(url)) {
            isDeleting = true;
            final String path = cacheMap.getItemPath(url);

            if (path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    new FileDeleteTask(new FileDeleteTask.Callback() {
                        @Override
                        public final void onResult(final boolean result) {
                            if (result) {
                                cacheMap.setFlag(url, false);
                                cacheMap.setStatus(url, CacheItem.CacheItemState.READY);
                                broadcastDeleted(url, path);
                            }
                            else {
                                broadcastErrorFor(url, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    }).execute(path);
                }
                else {
                    cacheMap.setFlag(url, false);
                    cacheMap.setStatus(url, CacheItem.CacheItemState.READY);
                }
            }
        }
        return isDeleting;
    }

    /**
     * Handles one downloader action per intent. A report is acted on only when it belongs to the
     * current file or the active map already holds its URL.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.AUDIO_CACHE_FILENAME");
            // True when the download was stamped with the file that is current now. A switch of
            // cache files since the download started makes it false.
            final boolean isCurrent = (filename != null && filename.equals(currentFilename));

            if ("com.dranoto.dog.sounds.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String url = intent.getStringExtra("com.dranoto.dog.sounds.extra.FROM_URI");
                // The URL is added to the pending set again, which restores tracking of a download
                // this instance did not itself start. The report is then forwarded as the
                // service's own DOWNLOADING broadcast.
                if (url != null && url.length() > 0 && (isCurrent || cacheMap.hasItem(url))) {
                    String path = intent.getStringExtra("com.dranoto.dog.sounds.extra.TO_PATH");
                    cacheMap.setStatus(url, CacheItem.CacheItemState.DOWNLOADING);
                    addPendingDownload(url);
                    Intent i = new Intent();
                    i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.DOWNLOADING");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dranoto.dog.sounds.extra.FROM_URI", url);
                    i.putExtra("com.dranoto.dog.sounds.extra.TO_PATH", path);
                    localBroadcastManager.sendBroadcast(i);
                }
            }

            if ("com.dranoto.dog.sounds.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String url = intent.getStringExtra("com.dranoto.dog.sounds.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (isCurrent || cacheMap.hasItem(url)) {
                        String path = intent.getStringExtra("com.dranoto.dog.sounds.extra.TO_PATH");
                        // Setting the flag and then the status makes the status listener stamp
                        // lastChangeTime, so the finished item is saved later.
                        cacheMap.setFlag(url, true);
                        cacheMap.setStatus(url, CacheItem.CacheItemState.DOWNLOADED);

                        // The autoplay intent is fired as soon as the file is in place. A
                        // cancelled PendingIntent is simply skipped.
                        boolean autoplay = intent.getBooleanExtra("com.dranoto.dog.sounds.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent pendingIntent = intent.getParcelableExtra("com.dranoto.dog.sounds.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // The autoplay target is no longer available
                                }
                            }
                        }

                        // Must be computed before the URL leaves the pending set, since removing
                        // it makes isDownloading return false.
                        boolean isPendingDownload = isDownloading(url);
                        boolean decrementActive = isCurrent || isPendingDownload;

                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(url, path);

                        // For example, with two downloads running, the first end lowers the count
                        // to 1 and the notification stays. The second brings it to 0, which saves
                        // the map and removes the foreground notification.
                        if (decrementActive) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // Runs even when the active map held the URL. The downloader's extras are
                    // copied, so autoplay settings go along, and KEY and PATH name the item the
                    // updater should record in the stamped cache file.
                    if (!isCurrent) {
                        String path = intent.getStringExtra("com.dranoto.dog.sounds.extra.TO_PATH");

                        // The download belongs to another cache file, let the updater record it there
                        if (filename != null && filename.length() > 0 && url != null && url.length() > 0 && path != null && path.length() > 0) {
                            Intent updateIntent = new Intent("com.dranoto.dog.sounds.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updateIntent.putExtras(intent.getExtras());
                            }
                            updateIntent.putExtra("com.dranoto.dog.sounds.extra.AUDIO_CACHE_FILENAME", filename);
                            updateIntent.putExtra("com.dranoto.dog.sounds.extra.KEY", url);
                            updateIntent.putExtra("com.dranoto.dog.sounds.extra.PATH", path);

                            // Started as a foreground service, like the saver, on Android 8 and
                            // later.
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }

            if ("com.dranoto.dog.sounds.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String url = intent.getStringExtra("com.dranoto.dog.sounds.extra.FROM_URI");

                if (url != null && url.length() > 0 && (isCurrent || cacheMap.hasItem(url))) {
                    // Missing byte counts read as 0. The two counts are cast to int for the
                    // notification's progress bar.
                    final long bytesRead = intent.getLongExtra("com.dranoto.dog.sounds.extra.PROGRESS_BYTES", 0L);
                    final long totalBytes = intent.getLongExtra("com.dranoto.dog.sounds.extra.TOTAL_BYTES", 0L);
                    String path = intent.getStringExtra("com.dranoto.dog.sounds.extra.TO_PATH");
                    // The notification shows only the last path segment, split on '/' or, failing
                    // that, on '\\'. For example, /data/cache/abc.mp3 shows as abc.mp3.
                    String filenameFromPath = "";
                    if (path != null) {
                        filenameFromPath = path;
                        int sepIndex = filenameFromPath.lastIndexOf('/');
                        if (sepIndex < 0) {
                            sepIndex = filenameFromPath.lastIndexOf('\\');
                        }
                        if (sepIndex >= 0) {
                            filenameFromPath = filenameFromPath.substring(sepIndex+1);
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(filenameFromPath)
                            .setProgress((int)totalBytes, (int)bytesRead, false)
                            .build();

                    // Uses the same id as startForeground, so the foreground notification is
                    // updated in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            // Sets the item to CANCELLED. The count is lowered only for a current-file or pending
            // download, so reports this service never counted leave it unchanged.
            if ("com.dranoto.dog.sounds.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String url = intent.getStringExtra("com.dranoto.dog.sounds.extra.FROM_URI");

                if (url != null && url.length() > 0 && (isCurrent || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheItemState.CANCELLED);
                    if (isCurrent || isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);

                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }

            // Sets the item to ERROR. The downloader's message is forwarded when present, though
            // without a FILE extra; otherwise a generic error is sent. The count is handled the
            // same way as for a cancellation.
            if ("com.dranoto.dog.sounds.FileDownloader.broadcast.ERROR".equals(action)) {
                String url = intent.getStringExtra("com.dranoto.dog.sounds.extra.FROM_URI");

                if (url != null && url.length() > 0 && (isCurrent || cacheMap.hasItem(url))) {
                    cacheMap.setStatus(url, CacheItem.CacheItemState.ERROR);
                    String info = intent.getStringExtra("com.dranoto.dog.sounds.extra.ERROR_MESSAGE");
                    if (info != null && info.length() > 0)  {
                        Intent i = new Intent();
                        i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.ERROR");
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        i.putExtra("com.dranoto.dog.sounds.extra.ERROR_MESSAGE", info);
                        localBroadcastManager.sendBroadcast(i);
                    }
                    else {
                        broadcastError();
                    }

                    if (isCurrent || isDownloading(url)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(url);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles two kinds of load. A merge-and-delete load folds another file's registered map into
     * the active cache and retires that file. A plain load applies only to the current file.
     * LOADED reports for any other name are ignored.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.dranoto.dog.sounds.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // A merge needs a name other than the current file, and a map already
                        // registered under that name; otherwise nothing happens.
                        if (filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap cacheFromFile = AudioCacheService.getCacheMap(filename);

                            if (cacheFromFile != null) {
                                if (cacheFromFile != null) {
                                    cacheFromFile.deleteListener = deleteListener;
                                    cacheFromFile.statusListener = statusListener;

                                    // The loaded map becomes the active one after mergeInto is
                                    // called on it with the previous active map. It is then
                                    // registered under currentFilename, so that name now resolves
                                    // to the merged map.
                                    if (cacheFromFile != cacheMap && cacheMap != null) {
                                        cacheFromFile.mergeInto(cacheMap);
                                    }
                                    cacheMap = cacheFromFile;
                                    registerCache(currentFilename, cacheMap);
                                }

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously.
                                File cacheFile = getFileStreamPath(filename);
                                final String path = cacheFile.getAbsolutePath();
                                if (cacheFile.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public final void onResult(final boolean result) {
                                            // The result of removing the merged cache file is not used
                                        }
                                    }).execute(path);
                                }
                                // Records the merged file as gone, so isNotFound reports true for
                                // it from now on, and drops its registry entry.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // Stamped so the merged map counts as unsaved and the next
                                // saveIfChanged writes it under the current file.
                                lastChangeTime = System.currentTimeMillis();

                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // Calls switchCache with the merge enabled, then stamps a change so the
                        // loaded map is saved again under this name.
                        switchCache(filename, true);

                        if (filename.equals(pendingLoadFilename)) {
                            pendingLoadFilename = "";
                        }

                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        // Cleared last, so another load of this file is refused until the merge
                        // and broadcast are done.
                        loadingFilename = "";
                    }
                }
            }
            else if ("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
                // Only a cancellation of the load in flight is forwarded and clears the in-flight
                // name.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if ("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranoto.dog.sounds.extra.MERGE_AND_DELETE", false);
                // A missing file during a merge only sets its notfound flag. For a plain load of
                // the in-flight file, a generic error is sent and the in-flight name is cleared.
                if (mergeAndDelete) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
            else if ("com.dranoto.dog.sounds.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.dranoto.dog.sounds.extra.MERGE_AND_DELETE", false);
                // Errors during a merge are not reported. A plain load of the in-flight file ends
                // with a generic error.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Every report first releases a closed file's registry entry. Then SAVED, CANCELLED or ERROR
     * for the file being saved ends that save and starts any deferred load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Whatever the saver reports, the save of a closed file is over.
            String closedFilename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
            if (closedFilename != null && closedFilename.equals(closingFilename)) {
                registerCache(closedFilename, null);
                closingFilename = null;
            }

            if ("com.dranoto.dog.sounds.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the report arrives, so hasUnsavedChanges stays false until the
                    // next change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent i = new Intent();
                    i.setAction("com.dranoto.dog.sounds.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("com.dranoto.dog.sounds.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);

                    savingFilename = "";

                    // The pending name is reset after loadFile as well, so the deferred load is
                    // dropped even when loadFile refused it because that file was already loading.
                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            // A cancelled save leaves lastSaveTime unchanged, so the changes still count as
            // unsaved.
            if ("com.dranoto.dog.sounds.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
            // A failed save also leaves lastSaveTime unchanged, and a generic error is sent.
            if ("com.dranoto.dog.sounds.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.dranoto.dog.sounds.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();

                    savingFilename = "";

                    if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
                        loadFile(pendingLoadFilename);
                        pendingLoadFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the end of downloads routed to another cache file. When the active map lacked the
     * URL, the downloader receiver left it pending and the count unchanged, so its count is closed
     * here.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dranoto.dog.sounds.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.dranoto.dog.sounds.extra.KEY");

                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.dranoto.dog.sounds.extra.PATH");

                    // The copied downloader extras carry the autoplay settings, so the autoplay
                    // intent is fired once the other file has recorded the item.
                    if (intent.getBooleanExtra("com.dranoto.dog.sounds.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.dranoto.dog.sounds.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // The autoplay target is no longer available
                            }
                        }
                    }

                    // A pending URL is removed and counted down before the broadcast goes out. A
                    // URL no longer pending only gets the DOWNLOADED broadcast.
                    if (isDownloading(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(key, path);
                    }
                }
            }
            // A cancelled update only closes the count of a pending URL; no broadcast is sent.
            if ("com.dranoto.dog.sounds.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.dranoto.dog.sounds.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
            // A failed update is handled like a cancellation: the count of a pending URL is closed
            // and no broadcast is sent.
            if ("com.dranoto.dog.sounds.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.dranoto.dog.sounds.extra.KEY");
                if (key != null && key.length() > 0 && isDownloading(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Starts a download with no overwrite and no autoplay, and returns download's result.
     */
    public final boolean enqueueDownload(String key) {
        return download(key, false, false, null);
    }
}
