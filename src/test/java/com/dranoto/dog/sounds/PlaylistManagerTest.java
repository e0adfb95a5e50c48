/*
 * Runs Audio120785_PlaylistManager's EXPAND, SAVE, LOAD and CANCEL actions as start commands and
 * reads their results from the local broadcasts it sends. register resets process state, builds
 * the service and registers a receiver for the five result broadcasts. run clears what was
 * received, starts one intent, then polls until the awaited broadcast arrives. File names and
 * playlist ids start with "test-" so the receiver can drop broadcasts from work that other tests
 * started. The static current playlist set through setCurrentPlaylist decides what EXPAND fills
 * and what LOAD must replace.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String PREFIX = "com.dranoto.dog.sounds.Audio120785.PlaylistManager.";
	private static final String EXTRA = "com.dranoto.dog.sounds.PlaylistManager.extra.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final List<Intent> received = new ArrayList<Intent>();
	/**
	 * Concatenating the two extras lets one check cover both, and a missing extra reads as the
	 * text "null", so such a broadcast is dropped instead of throwing.
	 */
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(final Context context, final Intent intent) {
			// names starting "test-" keep out broadcasts of workers other tests left running
			if ((intent.getStringExtra(EXTRA + "FILENAME") + intent.getStringExtra(EXTRA + "PLAYLIST_ID")).contains("test-")) {
				PlaylistManagerTest.this.received.add(intent);
			}
		}
	};
	private ServiceController<Audio120785_PlaylistManager> manager;
	private int startId;

	@Before
	public void register() throws Exception {
		AppHost.resetProcess();
		this.manager = Robolectric.buildService(Audio120785_PlaylistManager.class).create();
		final IntentFilter filter = new IntentFilter();
		for (final String name : new String[] { "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR" }) {
			filter.addAction(PREFIX + "broadcast." + name);
		}
		// An intent that carries a category matches only a filter that lists it too, so adding the
		// default category lets broadcasts carrying it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this.app).registerReceiver(this.receiver, filter);
	}

	@After
	public void unregister() {
		LocalBroadcastManager.getInstance(this.app).unregisterReceiver(this.receiver);
	}

	/**
	 * An explicit intent for the manager, with the action name appended to the prefix and the file
	 * name as an extra.
	 */
	private Intent action(final String name, final String filename) {
		return new Intent(PREFIX + "action." + name, null, this.app, Audio120785_PlaylistManager.class).putExtra(EXTRA + "FILENAME", filename);
	}

	/** Start the intent on the service and wait for the broadcast it ends with. */
	private Intent run(final Intent intent, final String broadcast) throws InterruptedException {
		this.received.clear();
		this.manager.withIntent(intent).startCommand(0, ++this.startId);
		// Up to 1000 rounds of draining the main looper and sleeping 10 ms, about ten seconds,
		// because the work finishes off the test thread; earlier broadcasts stay in received, so a
		// caller can read what came before the awaited one.
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			for (final Intent r : this.received) {
				if (r.getAction().equals(PREFIX + "broadcast." + broadcast)) {
					return r;
				}
			}
			Thread.sleep(10);
		}
		throw new AssertionError("no " + broadcast);
	}

	private Intent expandIntent() {
		// The four resource arrays feed the expansion, and SAVE_AFTER_EXPANDING makes it go on to
		// save, so PLAYLIST_EXPANDED is followed by PLAYLIST_SAVED.
		return this.action("EXPAND", "test-list.json").putExtra(EXTRA + "FILES_RES_ID", R.array.Audio120785_track_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio120785_track_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio120785_track_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio120785_track_types).putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	private void writeFile(final String name, final String text) throws Exception {
		final OutputStream out = this.app.openFileOutput(name, Context.MODE_PRIVATE);
		// Written as UTF-8 into the app's private files, where LOAD finds it by name.
		out.write(text.getBytes("UTF-8"));
		out.close();
	}

	@Test
	public void expandThenSaveThenLoadFresh() throws Exception {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.app);
		expander.id = "test-dogs";
		// A playlist with id test-dogs and no tracks set is made current, and EXPAND fills it.
		Audio120785_PlaylistManager.setCurrentPlaylist(expander.build());
		// a stopped player holding the playlist takes the expanded one
		final AudioService player = Robolectric.buildService(AudioService.class).create().get();
		player.setPlaylist(Audio120785_PlaylistManager.getCurrentPlaylist());
		this.run(this.expandIntent(), "PLAYLIST_SAVED");
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", this.received.get(0).getAction());
		assertEquals(PlaylistStatus.SAVED, Audio120785_PlaylistManager.getStatus(this.app));
		final Playlist expanded = Audio120785_PlaylistManager.getCurrentPlaylist();
		// The stopped player now holds the very object the manager made current.
		assertSame(expanded, player.getPlaylist());
		// Five tracks from the resource arrays, each keyed by its file name.
		assertEquals(5, expanded.size());
		assertEquals("Growl", expanded.get(1).title);
		assertEquals("growl.wav", expanded.getItemKey(1));
		assertEquals("", expanded.folder);

		expanded.setCurrentIndex(3);
		expanded.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		assertEquals("test-list.json", this.run(this.action("SAVE", "test-list.json"), "PLAYLIST_SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Clearing the current playlist makes LOAD build a new one from the file, so loaded is a
		// different object yet the same playlist, with index 3 and ALL_TRACKS restored.
		Audio120785_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("test-dogs", this.run(this.action("LOAD", "test-list.json"), "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
		// After a LOAD the status is FRESH, where after a save it was SAVED.
		assertEquals(PlaylistStatus.FRESH, Audio120785_PlaylistManager.getStatus(this.app));
		final Playlist loaded = Audio120785_PlaylistManager.getCurrentPlaylist();
		assertNotSame(expanded, loaded);
		assertTrue(loaded.isSamePlaylist(expanded));
		assertEquals(expanded.size(), loaded.size());
		for (int i = 0; i < loaded.size(); i++) {
			assertEquals(expanded.get(i).title, loaded.get(i).title);
			assertEquals(expanded.getItemKey(i), loaded.getItemKey(i));
		}
		assertEquals(3, loaded.getCurrentIndex());
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
	}

	@Test
	public void loadReportsStaleMissingAndUnreadableFiles() throws Exception {
		// 25 hours in milliseconds, so the saved timestamp is more than a day old and LOAD reports
		// STALE.
		final long dayAndHourAgo = System.currentTimeMillis() - 25 * 3600000L;
		// A minimal playlist with no items and index -1; only its timestamp keeps it from loading.
		this.writeFile("test-old.json", "{\"id\":\"test-old\",\"shuffleMode\":\"SEQUENTIAL\",\"repeatMode\":\"OFF\",\"currentIndex\":-1,\"items\":[],\"timestamp\":" + dayAndHourAgo + "}");
		this.writeFile("test-bad.json", "not json");
		assertEquals("STALE", this.run(this.action("LOAD", "test-old.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		// A missing file gives NOT_FOUND and text that isn't JSON gives ERROR_LOADING, both
		// through PLAYLIST_NOT_LOADED.
		assertEquals("NOT_FOUND", this.run(this.action("LOAD", "test-none.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertEquals("ERROR_LOADING", this.run(this.action("LOAD", "test-bad.json"), "PLAYLIST_NOT_LOADED").getStringExtra(EXTRA + "STATUS"));
		assertFalse(Audio120785_PlaylistManager.isLoading(this.app));
		// createLoadIntent turns the age check off
		assertEquals("test-old", this.run(Audio120785_PlaylistManager.createLoadIntent(this.app, "test-old.json"), "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
	}

	@Test
	public void cancelStopsLaterLoadsAndExpansions() throws Exception {
		// CANCEL is started without waiting and needs no file name. Its effect lasts: the next
		// LOAD ends with ERROR and CANCELLED_LOADING rather than the NOT_FOUND its missing file
		// would give, and a later EXPAND ends with CANCELLED_EXPANDING.
		this.manager.withIntent(this.action("CANCEL", null)).startCommand(0, ++this.startId);
		assertEquals("CANCELLED_LOADING", this.run(this.action("LOAD", "test-none.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.app);
		expander.id = "test-dogs";
		Audio120785_PlaylistManager.setCurrentPlaylist(expander.build());
		assertEquals("CANCELLED_EXPANDING", this.run(this.expandIntent(), "ERROR").getStringExtra(EXTRA + "STATUS"));
	}
}
