/*
 * Checks how Playlist steps its index under each repeat mode, which contexts may expand a
 * playlist, and AudioItem's kind tests, URL normalizing and parcel round trip.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

	@Test
	public void nextAndPreviousFollowTheRepeatMode() {
		final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		final String[] three = { "a", "b", "c" };
		// Three tracks whose fields are all "a", "b" or "c"; only the count matters here.
		expander.setTracks(three, three, three, three);
		final Playlist playlist = expander.build();

		playlist.setCurrentIndex(2);
		// With repeat OFF, next at the last index returns -1 and leaves the index at 2, and
		// previous at 0 stays at 0.
		assertEquals(-1, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(2, playlist.getCurrentIndex());
		playlist.setCurrentIndex(0);
		assertEquals(0, playlist.previous());

		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// ALL_TRACKS wraps both ways: previous from 0 gives 2, and next from 2 gives 0.
		assertEquals(2, playlist.previous());
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));

		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		// ONE_TRACK repeats only when a track ends; a manual next or previous moves and wraps as
		// with ALL_TRACKS.
		assertEquals(0, playlist.next(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(1, playlist.next(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.previous());
		assertEquals(2, playlist.previous());
		assertEquals(0, playlist.next(Playlist.AdvanceReason.MANUAL));
	}

	@Test
	public void onlyAnActivityWithItsOwnManagerIsExpandable() {
		assertTrue(Playlist.isExpandable(Robolectric.buildActivity(Audio120785.class).get()));
		assertFalse(Playlist.isExpandable(RuntimeEnvironment.getApplication()));
	}

	@Test
	public void audioItemKindsAndParcel() {
		// An upper-case scheme still counts as remote; a live stream is not downloadable, while an
		// http audio item is.
		final AudioItem stream = new AudioItem("HTTPS://example.com/live", "Live", null, TrackType.parse("Live_Stream"));
		stream.artist = "Rex";
		assertTrue(stream.isRemote());
		assertFalse(stream.isAsset());
		assertFalse(stream.isDownloadable());
		assertTrue(new AudioItem("http://example.com/a.mp3", "A", "", TrackType.parse("audio")).isDownloadable());
		assertTrue(new AudioItem("bark.wav", "Bark", "", TrackType.AUDIO).isAsset());
		// A plain file name counts as an asset and the empty item does not; normalizeUrl drops the
		// surrounding spaces and the trailing slash.
		assertFalse(AudioItem.empty().isAsset());
		assertEquals("http://example.com/a", AudioItem.normalizeUrl(" http://example.com/a/ "));

		final Parcel parcel = Parcel.obtain();
		stream.writeToParcel(parcel, 0);
		// Rewinds the parcel so createFromParcel reads what was just written.
		parcel.setDataPosition(0);
		final AudioItem copy = AudioItem.CREATOR.createFromParcel(parcel);
		assertEquals(stream.url, copy.url);
		assertEquals("Live", copy.title);
		assertEquals(stream.trackType, copy.trackType);
		// The null description comes back as an empty string.
		assertEquals("", copy.description);
		assertEquals("Rex", copy.artist);
	}
}
