/*
 * Exercises SoundboardService both through the full app via AppHost and as a bare service built by
 * Robolectric with a three-track "dogs" playlist. The bare tests push action intents through send,
 * which delivers a start command and then drains the main looper, and they move playback time with
 * play, which advances the main looper's clock. ShadowMediaPlayer reports every source as 1000 ms
 * long, so 1000 ms of play reaches the end of a track. assertPlaying checks that the service and
 * the playlist agree on state and index.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Surface;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The playback service: a tap on a row plays through the activity, the actions, the end-of-track
 * rules and a PLAY for a playlist the service must have loaded first.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Action names such as PLAY or NEXT are appended to this prefix.
	 */
	private static final String ACTION = "com.dranoto.dog.sounds.soundboard.action.";
	private final Context context = RuntimeEnvironment.getApplication();
	private ServiceController<SoundboardService> controller;
	private SoundboardService service;
	private Playlist playlist;
	/**
	 * Each send uses the next start id, so every command is a new one.
	 */
	private int startId;

	@Before
	public void setUp() {
		// Clears process-wide state left by earlier tests before the service is built.
		AppHost.resetProcess();
		// MediaInfo(1000, 0): every track lasts 1000 ms and prepares with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		this.controller = Robolectric.buildService(SoundboardService.class).create();
		this.service = this.controller.get();
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this.context);
		expander.id = "dogs";
		// Four parallel arrays of files, titles, descriptions and types, one entry per track.
		expander.setTracks(new String[] { "bark.wav", "growl.wav", "howl.wav" }, new String[] { "Bark", "Growl", "Howl" }, new String[] { "", "", "" },
				new String[] { "audio", "audio", "audio" });
		this.playlist = expander.build();
	}

	@After
	public void tearDown() {
		this.controller.destroy();
	}

	private void send(final Intent intent) {
		this.controller.withIntent(intent).startCommand(0, ++this.startId);
		// Runs the work the command posted, so the assertions see its result.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void send(final String action, final int index) {
		// An index of -1 is passed for actions that don't name a track.
		this.send(new Intent(AudioServiceTest.ACTION + action).putExtra(AudioService.EXTRA_TRACK_INDEX, index));
	}

	private void play(final int ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	private void assertPlaying(final int index) {
		assertTrue(this.service.isPlaying());
		assertTrue(this.playlist.playing);
		assertEquals(index, this.playlist.getCurrentIndex());
	}

	@Test
	public void tapOnRowPlaysItsSound() {
		final AppHost host = AppHost.launch();
		final RecyclerView list = (RecyclerView) host.activity.findViewById(R.id.recycler);
		// Row 1 is "Growl"; the click reaches the running service through the activity.
		list.getChildAt(1).performClick();
		host.pump();
		final SoundboardService running = host.service(SoundboardService.class);
		assertTrue(running.isPlaying());
		assertEquals("Growl", running.getNowPlayingText());
		assertEquals(host.activity.getString(R.string.track_state_playing),
				((TextView) list.getChildAt(1).findViewById(R.id.track_row_state)).getText().toString());
	}

	/**
	 * The repeat indicator cycles the mode with its toast; leaving the screen stops the sound,
	 * a rotation does not.
	 */
	@Test
	public void repeatIndicatorCyclesAndLeavingStops() {
		final AppHost host = AppHost.launch();
		final SoundboardService running = host.service(SoundboardService.class);
		((RecyclerView) host.activity.findViewById(R.id.recycler)).getChildAt(0).performClick();
		host.pump();
		final int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
		final Playlist.RepeatMode[] modes = { Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF };
		final int[] checked = { R.id.repeat_mode_single, R.id.repeat_mode_all, R.id.repeat_mode_off };
		// Each click moves one step through ONE_TRACK, ALL_TRACKS, then OFF, showing its toast and
		// checking its menu item; the three arrays are read at the same index.
		for (int i = 0; i < modes.length; i++) {
			host.activity.findViewById(R.id.indicator_repeat).performClick();
			host.pump();
			assertEquals(host.activity.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
			assertEquals(modes[i], running.getRepeatMode());
			assertTrue(((Toolbar) host.activity.findViewById(android.support.v7.appcompat.R.id.action_bar)).getMenu().findItem(checked[i]).isChecked());
		}
		// With the display rotated, the pause leaves the sound playing; with rotation back at 0, a
		// plain pause stops it.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
		host.controller.pause();
		host.pump();
		assertTrue(running.isPlaying());
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_0);
		host.controller.resume().pause();
		host.pump();
		assertTrue(running.isStopped());
	}

	@Test
	public void pauseResumesWhereItStoppedNextPrevMoveAndStopSavesPosition() {
		this.service.setPlaylist(this.playlist);
		this.send("PLAY", 0);
		this.assertPlaying(0);
		// At 400 ms in, the pause saves 400 in playlist.playbackPosition; the 300 ms that pass
		// while paused don't move it, so PLAY resumes at 400.
		this.play(400);
		this.send("PAUSE", -1);
		assertTrue(this.service.isPaused());
		assertFalse(this.playlist.playing);
		final int paused = this.playlist.playbackPosition;
		assertEquals(400, paused);
		this.play(300);
		this.send("PLAY", 0);
		this.assertPlaying(0);
		assertEquals(paused, this.service.getCurrentPosition());
		this.send("NEXT", -1);
		this.assertPlaying(1);
		// NEXT and PREV start the new track at 0.
		assertEquals(0, this.service.getCurrentPosition());
		this.send("PREV", -1);
		this.assertPlaying(0);
		this.play(200);
		this.send("STOP", -1);
		assertTrue(this.service.isStopped());
		assertFalse(this.playlist.playing);
		assertEquals(200, this.playlist.playbackPosition);
		// STOP leaves 200 in the playlist for a later PLAY, while the stopped service reports -1.
		assertEquals(-1, this.service.getCurrentPosition());
	}

	@Test
	public void trackEndFollowsRepeatMode() {
		this.service.setPlaylist(this.playlist);
		this.send("PLAY", 1);
		// Track 1 ends after 1000 ms and playback goes on to 2; the next 1000 ms end the last
		// track with repeat OFF, which stops and resets the saved position to 0.
		this.play(1000);
		this.assertPlaying(2);
		this.play(1000);
		assertTrue(this.service.isStopped());
		assertFalse(this.playlist.playing);
		assertEquals(0, this.playlist.playbackPosition);
		this.service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		this.send("PLAY", 2);
		// With ONE_TRACK the ended track starts again at 0; switching to ALL_TRACKS makes the end
		// of the last track wrap to 0.
		this.play(1000);
		this.assertPlaying(2);
		assertEquals(0, this.service.getCurrentPosition());
		this.service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		this.play(1000);
		this.assertPlaying(0);
	}

	@Test
	public void playForPlaylistNotHeldLoadsItThenPlays() {
		final Intent load = new Intent(this.context, Audio120785_PlaylistManager.class);
		// The PLAY names playlist "dogs", which the service does not hold, and carries a
		// PendingIntent for the manager; the service fires that intent and stays stopped.
		this.send(new Intent(AudioServiceTest.ACTION + "PLAY").putExtra(AudioService.EXTRA_TRACK_INDEX, 2).putExtra(AudioService.EXTRA_PLAYLIST_ID, "dogs")
				.putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this.context, 1, load, PendingIntent.FLAG_IMMUTABLE)));
		assertEquals(Audio120785_PlaylistManager.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
		assertTrue(this.service.isStopped());
		// The static callback hands over the loaded playlist, and the waiting PLAY for index 2
		// runs once the looper drains.
		AudioService.onPlaylistLoaded(this.playlist);
		shadowOf(Looper.getMainLooper()).idle();
		this.assertPlaying(2);
		assertEquals(this.playlist, this.service.getPlaylist());
	}
}
