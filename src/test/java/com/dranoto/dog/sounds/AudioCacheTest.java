/*
 * Drives the app's audio cache end to end under Robolectric, with an in-process HttpServer on a
 * free local port standing in for the remote host. serve builds the sound bytes and the handler
 * before each test. Each test then launches the app through AppHost, adds a remote row to the
 * shown playlist with addRemoteSound, picks context-menu groups on that row with select, and
 * checks the state AudioCacheService holds. The handler records the request's Accept header and
 * answers with the Content-Type held in contentType, so a test must set that field before it
 * launches the app.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.support.v7.widget.RecyclerView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The audio cache as the app uses it, with a local HTTP server in place of the remote host.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared by all tests; serve refills it with the same pattern each time, so the bytes a cached
     * file is compared against never change.
     */
    private static final byte[] SOUND = new byte[40000];
    /**
     * The handler counts this down once the first 1000 bytes are flushed, which lets a test wait
     * until a download is provably running; only the first request counts.
     */
    private final CountDownLatch sent = new CountDownLatch(1);
    private HttpServer server;
    private String url;
    /**
     * Volatile because the test thread writes it and the server's handler thread reads it;
     * refusedMimeTypeIsNotStored swaps in a non-audio type.
     */
    private volatile String contentType = "audio/mpeg";
    /**
     * Written on the server thread for each request and read by the test after the download ends.
     */
    private volatile String accept;
    /**
     * Null unless a test sets it; when set, the handler stalls after the first KB until the latch
     * is counted down or 10 seconds pass.
     */
    private volatile CountDownLatch gate;
    private AppHost host;

    /**
     * Serves SOUND, after its first KB waiting for the gate when there is one. Each test starts
     * as a new process would: no cache registered, no receiver of an earlier app registered.
     */
    @Before
    public void serve() throws Exception {
        for (int i = 0; i < SOUND.length; i++) {
            // Each byte is the low 8 bits of its index, e.g. index 257 holds 1, so a shifted or
            // truncated copy fails assertArrayEquals.
            SOUND[i] = (byte) i;
        }
        // Port 0 asks the system for any free port; the real one is read back into url after
        // start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/bark.mp3", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The declared length is the full 40000 bytes, so a client sees a short body if the
            // exchange ends early.
            exchange.sendResponseHeaders(200, SOUND.length);
            try (OutputStream out = exchange.getResponseBody()) {
                // 1000 bytes go first, then the remaining 39000 after the optional gate, which
                // splits the response at a point the test controls.
                out.write(SOUND, 0, 1000);
                out.flush();
                sent.countDown();
                if (gate != null) {
                    gate.await(10, TimeUnit.SECONDS);
                }
                out.write(SOUND, 1000, SOUND.length - 1000);
            }
            catch (final InterruptedException e) {
                // The handler may only throw IOException, so an interrupt during the wait is
                // wrapped and ends the exchange.
                throw new IOException(e);
            }
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/bark.mp3";
    }

    @After
    public void stop() {
        // A delay of 0 closes the server at once; a test may already have stopped it, as
        // downloadFillsCacheThatNextStartLoads does.
        server.stop(0);
    }

    /**
     * @return the row of a remote sound added to the shown playlist
     */
    private int addRemoteSound() {
        // The row is appended to the playlist held by the list's TrackAdapter, so its index is the
        // last position; the adapter is not notified here, and callers that need the row drawn do
        // that themselves.
        final RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
        final Playlist playlist = ((TrackAdapter) list.getAdapter()).playlist;
        playlist.items.add(new AudioItem(url, "Far bark", "", TrackType.AUDIO));
        return playlist.size() - 1;
    }

    /**
     * The menu item's id carries the row and its group carries the cache action, and it goes
     * straight to the activity's context-menu handler.
     */
    private void select(final int group, final int row) {
        final RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        host.activity.onContextItemSelected(item);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * Group 12 downloads into the cache, and a tap then plays the sound from its file, where
     * before it streamed; on the next start of the app the saved map is loaded.
     */
    @Test
    public void downloadFillsCacheThatNextStartLoads() throws Exception {
        host = AppHost.launch();
        final int row = addRemoteSound();
        final RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
        // The new row is only laid out after the adapter is told of it and the list is scrolled to
        // it; otherwise findViewHolderForAdapterPosition returns null.
        list.getAdapter().notifyDataSetChanged();
        list.scrollToPosition(row);
        host.pump();
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
        final SoundboardService player = host.service(SoundboardService.class);
        assertTrue(player.isStreaming());
        host.activity.findViewById(R.id.stop).performClick();
        select(12, row);
        host.pump();
        final CacheItem item = cache().getItem(url);
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, item.state);
        assertTrue(item.cached);
        assertTrue(item.filename.startsWith(cache().cacheMap.getCacheDirectory()));
        assertArrayEquals(SOUND, Files.readAllBytes(new File(item.filename).toPath()));
        // The downloader asks for any audio type.
        assertEquals("audio/*", accept);
        // With the server gone, the second tap can only succeed by reading the cached file.
        server.stop(0);
        list.findViewHolderForAdapterPosition(row).itemView.performClick();
        host.pump();
        assertTrue(player.isPlaying());
        assertFalse(player.isStreaming());
        // After close and a new launch, the values below can only come from the map saved to
        // audio_cache.dat.
        host.close();
        host = AppHost.launch();
        assertEquals("audio_cache.dat", cache().currentFilename);
        assertTrue(cache().isCached(url));
        assertEquals(item.filename, cache().getItemPath(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, cache().cacheMap.getState(url));
        // On each start of the screen CacheSyncTask keeps the flag while the file is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        for (int start = 0; start < 2; start++) {
            // Stopping and restarting the activity runs the start-of-screen check once per pass.
            host.controller.pause().stop().restart().resume();
            host.pump();
            // In the first pass the file exists, so isCached stays true; the file is then deleted,
            // and the second pass finds it gone and clears the flag, so start 0 gives true and
            // start 1 gives false.
            assertEquals(start == 0, cache().isCached(url));
            new File(item.filename).delete();
        }
    }

    /**
     * The play intent reloads the saved playlist, so the remote sound is saved in it first.
     */
    @Test
    public void downloadThenAutoplay() {
        host = AppHost.launch();
        final int row = addRemoteSound();
        // Starts the manager's SAVE action with the app's playlist file name, so the added remote
        // row is in the saved playlist that the play intent reloads.
        host.app.startService(new Intent("com.dranoto.dog.sounds.Audio120785.PlaylistManager.action.SAVE", null, host.app, Audio120785_PlaylistManager.class)
                .putExtra("com.dranoto.dog.sounds.PlaylistManager.extra.FILENAME", "Audio120785_playlist.json"));
        host.pump();
        // The assertions show that group 11 both caches the sound and makes it AudioService's
        // current item.
        select(11, row);
        host.pump();
        assertTrue(cache().isCached(url));
        assertEquals(url, host.service(AudioService.class).getCurrentItem().url);
    }

    @Test
    public void refusedMimeTypeIsNotStored() {
        // A text/html response is refused: the item ends in ERROR, no file is left at its path,
        // and playback never starts, so no AudioService exists.
        contentType = "text/html; charset=utf-8";
        host = AppHost.launch();
        select(11, addRemoteSound());
        host.pump();
        assertEquals(CacheItem.CacheItemState.ERROR, cache().cacheMap.getState(url));
        assertFalse(cache().isCached(url));
        assertFalse(new File(cache().getItemPath(url)).exists());
        assertEquals(null, host.service(AudioService.class));
    }

    /**
     * The download runs on the downloader's worker while the cancel arrives on the main thread.
     */
    @Test
    public void cancelStopsRunningDownload() throws Exception {
        gate = new CountDownLatch(1);
        host = AppHost.launch();
        final int row = addRemoteSound();
        select(12, row);
        // A separate FileDownloader is fed the intents that select started, one at a time, so the
        // test decides when each command reaches it; start ids 1, 2 and 3 keep the commands
        // distinct.
        final FileDownloader downloader = Robolectric.buildService(FileDownloader.class).create().get();
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 1);
        // Waits until the handler has sent the first KB and is blocked on the gate, so the cancel
        // below reaches a running download.
        assertTrue(sent.await(10, TimeUnit.SECONDS));
        select(13, row);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 2);
        // Opened only after the cancel was delivered, so the rest of the body arrives after it.
        gate.countDown();
        host.pump();
        assertEquals(CacheItem.CacheItemState.CANCELLED, cache().cacheMap.getState(url));
        // The partly written file is removed, not left at the item's path.
        assertFalse(new File(cache().getItemPath(url)).exists());
        // The cancel is over: the next download of the URI runs.
        select(12, row);
        downloader.onStartCommand(shadowOf(host.app).getNextStartedService(), 0, 3);
        host.pump();
        assertTrue(cache().isCached(url));
    }

    @Test
    public void resetPositionThenDeleteFile() {
        host = AppHost.launch();
        final int row = addRemoteSound();
        select(12, row);
        host.pump();
        // asked again for a sound on disk: nothing starts, so nothing is left in the foreground
        select(12, row);
        host.pump();
        assertTrue(shadowOf(cache()).isForegroundStopped());
        // Any non-zero position works here, so that group 18's reset to 0 is visible.
        cache().setPlaybackPosition(url, 700);
        select(18, row);
        assertEquals(0, cache().getItem(url).playbackPosition);
        // The path is read before group 19 runs, because afterwards the item is no longer cached.
        final File file = new File(cache().getItemPath(url));
        select(19, row);
        host.pump();
        assertFalse(file.exists());
        assertFalse(cache().isCached(url));
    }

    /**
     * The activity connects while the service holds another file: that file is saved and closed,
     * and a download started for it is recorded in it by the updater.
     */
    @Test
    public void switchKeepsClosedFileAndItsDownload() throws Exception {
        host = AppHost.launch();
        final int row = addRemoteSound();
        // The service is switched to another file, with "other" recorded there, so the activity
        // finds it holding a different map when it reconnects.
        cache().switchCache("old_cache.dat", false);
        host.pump();
        cache().setItemStatus("other", CacheItem.CacheItemState.READY);
        // The download starts while old_cache.dat is still the current file.
        select(12, row);
        // Stopping and starting the activity reconnects it, which switches the service back to
        // audio_cache.dat.
        host.controller.pause().stop().start().resume();
        host.pump();
        assertEquals("audio_cache.dat", cache().currentFilename);
        assertFalse(cache().hasItem(url));
        assertEquals(null, AudioCacheService.getCacheMap("old_cache.dat"));
        // The closed file is no longer registered in memory, so it is read fresh from disk to see
        // what was saved.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.load(host.app, "old_cache.dat");
        assertTrue(old.hasItem("other"));
        assertTrue(old.isCached(url));
        assertEquals(CacheItem.CacheItemState.DOWNLOADED, old.getState(url));
    }

    /**
     * A per-activity cache file left from before joins the shared cache, whose entries win, and
     * is deleted.
     */
    @Test
    public void startMergesPerActivityCache() throws Exception {
        // Both maps hold b with different paths, so the merge shows which side wins; a exists only
        // in shared and c only in old.
        final AudioCacheMap shared = new AudioCacheMap(null);
        shared.setPath("a", "/shared/a");
        shared.setPath("b", "/shared/b");
        shared.save(RuntimeEnvironment.getApplication(), "audio_cache.dat");
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setPath("b", "/old/b");
        old.setPath("c", "/old/c");
        old.save(RuntimeEnvironment.getApplication(), "Audio120785_cache.dat");
        host = AppHost.launch();
        assertEquals("/shared/a", cache().getItemPath("a"));
        assertEquals("/shared/b", cache().getItemPath("b"));
        assertEquals("/old/c", cache().getItemPath("c"));
        assertFalse(host.app.getFileStreamPath("Audio120785_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio120785_cache.dat"));
    }
}
