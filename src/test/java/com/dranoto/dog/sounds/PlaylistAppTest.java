/*
 * Follows the playlist across two launches of the app: the first expands and saves
 * Audio120785_playlist.json, and state set through the UI is read back on the second. menuOf,
 * rowsOf and stateOf read the toolbar menu, the list and a row's state label.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The playlist as the app itself builds, saves and loads it through its manager.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAppTest {
	private static Menu menuOf(final AppHost host) {
		return ((Toolbar) host.activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu();
	}

	private static RecyclerView rowsOf(final AppHost host) {
		return (RecyclerView) host.activity.findViewById(R.id.recycler);
	}

	private static String stateOf(final AppHost host, final int row) {
		return ((TextView) rowsOf(host).getChildAt(row).findViewById(R.id.track_row_state)).getText().toString();
	}

	/**
	 * The first start expands and saves the playlist; Refresh spins until its expansion ends,
	 * keeps the paused sound's position for Play and keeps the playing row; the chosen repeat
	 * mode is checked at once; a later start loads the saved playlist, current row and chosen
	 * repeat mode included.
	 */
	@Test
	public void firstStartSavesLaterStartLoads() {
		AppHost host = AppHost.launch();
		// The first start saves the file before any click.
		assertTrue(host.activity.getFileStreamPath("Audio120785_playlist.json").exists());
		rowsOf(host).getChildAt(2).performClick();
		host.pump();
		// Lets 300 ms of the sound play, so the paused position is past 0.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		host.activity.findViewById(R.id.pause).performClick();
		host.pump();
		final SoundboardService service = host.service(SoundboardService.class);
		final int paused = service.getCurrentPosition();
		final MenuItem refresh = menuOf(host).findItem(R.id.refresh);
		host.activity.onOptionsItemSelected(refresh);
		// The refresh item's action view is expanded while the expansion runs and collapsed once
		// it ends.
		assertTrue(refresh.isActionViewExpanded());
		host.pump();
		assertFalse(refresh.isActionViewExpanded());
		host.activity.findViewById(R.id.play).performClick();
		host.pump();
		// Play resumes from the paused position rather than from 0; >= allows for time that passed
		// after the resume.
		assertTrue(service.getCurrentPosition() >= paused);
		assertEquals(host.activity.getString(R.string.track_state_playing), stateOf(host, 2));
		// Next moves from row 2 to row 3, the row the second start shows as current.
		host.activity.findViewById(R.id.next).performClick();
		host.pump();
		assertEquals("Whine", service.getNowPlayingText());
		menuOf(host).performIdentifierAction(R.id.repeat_mode_single, 0);
		host.pump();
		assertTrue(menuOf(host).findItem(R.id.repeat_mode_single).isChecked());
		host.close();

		host = AppHost.launch();
		assertEquals(PlaylistStatus.SAVED, Audio120785_PlaylistManager.getStatus(host.activity));
		final RecyclerView rows = rowsOf(host);
		// The saved playlist has five rows.
		assertEquals(5, rows.getChildCount());
		assertEquals(host.activity.getString(R.string.track_state_current), stateOf(host, 3));
		assertTrue(menuOf(host).findItem(R.id.repeat_mode_single).isChecked());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, ((TrackAdapter) rows.getAdapter()).playlist.repeatMode);
	}
}
