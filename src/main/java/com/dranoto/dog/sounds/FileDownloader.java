/*
 * Runs download requests one at a time on the IntentService worker thread, copying an HTTP
 * response into a file and reporting each step as a local broadcast. Cancellation is shared
 * between two threads through cancelledUris: onStartCommand marks a URI on the main thread, the
 * worker checks the set before starting and after every block, and the queued CANCEL later clears
 * the mark. After DOWNLOADING, every request ends in exactly one DOWNLOADED, CANCELLED or ERROR
 * broadcast, and a partly written file is removed on cancel or I/O failure.
 */
package com.dranoto.dog.sounds;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request after the other, and tells of it with local
 * broadcasts: DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR. Each carries FROM_URI,
 * TO_PATH and AUDIO_CACHE_FILENAME; DOWNLOADED carries every extra of the request. The CANCEL
 * action stops the download of its FROM_URI, running or queued.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "com.dranoto.dog.sounds.FileDownloader.action.CANCEL";
    private static final String FROM_URI = "com.dranoto.dog.sounds.extra.FROM_URI";
    private static final String TO_PATH = "com.dranoto.dog.sounds.extra.TO_PATH";
    private static final String AUDIO_CACHE_FILENAME = "com.dranoto.dog.sounds.extra.AUDIO_CACHE_FILENAME";

    /**
     * URIs whose downloads are to stop. CANCEL adds its URI on the main thread while the worker
     * reads, and takes it out once the worker reaches the CANCEL itself.
     */
    private final Set<String> cancelledUris = Collections.synchronizedSet(new HashSet<String>());
    private LocalBroadcastManager broadcaster;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread, so a CANCEL reaches the download the worker is busy with. The
     * CANCEL is queued as well: every download of its URI queued before it ends before it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null && CANCEL.equals(intent.getAction())) {
            cancelledUris.add(intent.getStringExtra(FROM_URI));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        final String uri = intent.getStringExtra(FROM_URI);
        if (CANCEL.equals(intent.getAction())) {
            // Clearing the mark here lets later downloads of the same URI run: for a queue of
            // D(u), CANCEL(u), D(u), the first is cancelled and the third downloads normally.
            cancelledUris.remove(uri);
            return;
        }
        // Cancelled before it started: reports CANCELLED without DOWNLOADING and never opens the
        // target file.
        if (cancelledUris.contains(uri)) {
            broadcaster.sendBroadcast(newBroadcast("CANCELLED", intent));
            return;
        }
        broadcaster.sendBroadcast(newBroadcast("DOWNLOADING", intent));
        final File file = new File(intent.getStringExtra(TO_PATH));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            final String accept = intent.getStringExtra("com.dranoto.dog.sounds.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // Only 200 goes on; every other code ends as an error before the target file is
            // created.
            final int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                broadcastError(intent, getString(R.string.download_error_http, code));
                return;
            }
            // "audio/mpeg; charset=x" gives "audio/mpeg".
            final String contentType = connection.getContentType();
            // Locale.US keeps the lowercasing independent of the device language, so the refused
            // list must hold lowercase names for a match.
            final String mimeType = contentType != null ? contentType.split(";")[0].trim().toLowerCase(Locale.US) : "";
            final ArrayList<String> refused = intent.getStringArrayListExtra("com.dranoto.dog.sounds.extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(mimeType)) {
                broadcastError(intent, getString(R.string.download_error_mime_type, mimeType));
                return;
            }
            // getContentLength returns -1 when the server sends no length, and that -1 is passed
            // on unchanged as TOTAL_BYTES.
            final long totalBytes = connection.getContentLength();
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                long bytesRead = 0;
                // Zero makes the first block always send a PROGRESS.
                long lastProgressTime = 0;
                // The cancel mark is checked after every read of up to 8192 bytes, so a cancel
                // stops the copy within one block.
                for (int n = in.read(buffer); n >= 0 && !cancelledUris.contains(uri); n = in.read(buffer)) {
                    out.write(buffer, 0, n);
                    bytesRead += n;
                    // At most one PROGRESS a second, so the notification is not redrawn for every block.
                    final long now = System.currentTimeMillis();
                    if (now - lastProgressTime >= 1000) {
                        lastProgressTime = now;
                        final Intent progress = newBroadcast("PROGRESS", intent);
                        progress.putExtra("com.dranoto.dog.sounds.extra.PROGRESS_BYTES", bytesRead);
                        progress.putExtra("com.dranoto.dog.sounds.extra.TOTAL_BYTES", totalBytes);
                        broadcaster.sendBroadcast(progress);
                    }
                }
            }
            finally {
                // Both streams close even when a write throws, so the file is closed before the
                // catch deletes it.
                out.close();
                in.close();
            }
            // The mark stays set until the queued CANCEL runs, so this catches a cancel that
            // arrived during the loop or just after the last block was read.
            if (cancelledUris.contains(uri)) {
                file.delete();
                broadcaster.sendBroadcast(newBroadcast("CANCELLED", intent));
            }
            else {
                final Intent downloaded = newBroadcast("DOWNLOADED", intent);
                // Copies every extra of the request, so receivers get whatever the caller added
                // besides the three basic extras.
                downloaded.putExtras(intent);
                broadcaster.sendBroadcast(downloaded);
            }
        }
        catch (final IOException e) {
            // Also reached for a malformed URL or a failed connection, since those exceptions are
            // IOExceptions; any partly written file is removed.
            file.delete();
            broadcastError(intent, e.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private Intent newBroadcast(final String name, final Intent request) {
        final Intent i = new Intent("com.dranoto.dog.sounds.FileDownloader.broadcast." + name);
        // A receiver's filter matches only if it lists every category of the intent, so receivers
        // must include the default category.
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(FROM_URI, request.getStringExtra(FROM_URI));
        i.putExtra(TO_PATH, request.getStringExtra(TO_PATH));
        i.putExtra(AUDIO_CACHE_FILENAME, request.getStringExtra(AUDIO_CACHE_FILENAME));
        return i;
    }

    private void broadcastError(final Intent request, final String message) {
        final Intent i = newBroadcast("ERROR", request);
        i.putExtra("com.dranoto.dog.sounds.extra.ERROR_MESSAGE", message);
        broadcaster.sendBroadcast(i);
    }
}
