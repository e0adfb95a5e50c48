/*
 * Checks the track info dialog opened through context group 6. The cases are a tagged asset, an
 * untagged asset, a screen rebuilt mid-fetch, and a live stream whose status page a local HTTP
 * server serves. Each test launches a fresh host, and serve keeps the server so the after-hook can
 * stop it. The request counter shows how often the app fetched the status page, which proves that
 * a page already found bad is not fetched again.
 */
package com.dranoto.dog.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Context group 6 on a row: the track info dialog for an asset sound and for a live stream,
 * whose Shoutcast server is a local HTTP server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	private AppHost host;
	private HttpServer server;
	/**
	 * This counts only hits on the status page, since the handler is the only place that
	 * increments it.
	 */
	private final AtomicInteger requests = new AtomicInteger();

	@Before
	public void launch() {
		this.host = AppHost.launch();
	}

	@After
	public void stopServer() {
		// The server is null when a test started none or already stopped it itself.
		if (this.server != null) {
			this.server.stop(0);
		}
	}

	@Test
	public void assetTagsShown() throws Exception {
		// the device reads tags by descriptor and offset: name a descriptor by its offset alone
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		final AssetFileDescriptor fd = this.host.activity.getAssets().openFd("bark.wav");
		// The key built from this descriptor's offset equals the one the app builds when it opens
		// the same asset, so the tags registered below reach the dialog.
		final DataSource bark = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		fd.close();
		ShadowMediaMetadataRetriever.addMetadata(bark, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Rex");
		ShadowMediaMetadataRetriever.addMetadata(bark, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Backyard");
		ShadowMediaMetadataRetriever.addMetadata(bark, MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");

		// Row 0 is the bark asset; an asset has no stream stats, so that view stays hidden.
		Dialog dialog = this.showInfo(0);
		assertEquals("Bark", text(dialog, R.id.title_text));
		assertEquals("Rex", text(dialog, R.id.artist_text));
		assertEquals("Backyard", text(dialog, R.id.album_text));
		assertEquals("2019", text(dialog, R.id.year_text));
		assertEquals("A sharp, loud bark.", text(dialog, R.id.description_text));
		assertNull(text(dialog, R.id.shoutcast_text));

		// a sound without tags: title and description only
		dialog = this.showInfo(1);
		assertEquals("Growl", text(dialog, R.id.title_text));
		// Missing tags are hidden rather than shown empty, so text returns null for them.
		assertNull(text(dialog, R.id.artist_text));
		assertNull(text(dialog, R.id.album_text));
		assertNull(text(dialog, R.id.year_text));
		assertEquals("A low, rumbling growl.", text(dialog, R.id.description_text));
	}

	/**
	 * Rotated while the progress dialog shows: the new screen fetches the tags again before its
	 * playlist has loaded.
	 */
	@Test
	public void rotationWhileFetching() {
		final RoboMenuItem item = new RoboMenuItem(0);
		item.setGroupId(6);
		// The selection starts the fetch, and the screen is rebuilt before pump runs.
		this.host.activity.onContextItemSelected(item);
		// Later calls must reach the new activity, so the host's reference is replaced.
		this.host.activity = this.host.controller.recreate().get();
		// a device restores the dialog by creating and preparing it, which Robolectric leaves out
		this.host.activity.showDialog(3);
		this.host.pump();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Bark", text(dialog, R.id.title_text));
	}

	@Test
	public void streamStatsShown() throws Exception {
		// Worked example: the expected text reads 3 and 100 as current and maximum listeners, 5 as
		// peak and 128 as bitrate. It takes everything after the sixth comma, commas included, as
		// the playing title.
		final int row = this.addStream(this.serve("<html><body>3,1,5,100,2,128,Rex, the Singing Dog</body></html>"));
		final Dialog dialog = this.showInfo(row);
		// The expected text joins lines with the platform separator, as the dialog is expected to.
		final String nl = System.getProperty("line.separator");
		assertEquals("Radio Woof" + nl + nl + "Rex, the Singing Dog", text(dialog, R.id.title_text));
		assertEquals("Stream is online" + nl + "Listeners: 3 of 100" + nl + "Peak listeners: 5" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));
		assertNull(text(dialog, R.id.artist_text));
		// One request shows the page was fetched once for one dialog.
		assertEquals(1, this.requests.get());
	}

	@Test
	public void badPageRemembered() throws Exception {
		final String url = this.serve("<html><body>Not a status page</body></html>");
		final int row = this.addStream(url);
		Dialog dialog = this.showInfo(row);
		assertEquals("Radio Woof", text(dialog, R.id.title_text));
		assertNull(text(dialog, R.id.shoutcast_text));
		// A page without stats records the stream URL as the last bad one.
		assertEquals(url, this.host.activity.lastBadHtml);

		// asked again: the dialog opens without asking the server
		dialog = this.showInfo(row);
		assertEquals("Radio Woof", text(dialog, R.id.title_text));
		// The count is still one, because the remembered URL skips the fetch.
		assertEquals(1, this.requests.get());

		// an unreachable server is remembered too
		this.server.stop(0);
		// Cleared so the after-hook does not stop the server a second time.
		this.server = null;
		// A different URL, so the remembered one does not skip the fetch, and the app finds
		// nothing listening.
		final String dead = url.replace("/stream", "/other");
		dialog = this.showInfo(this.addStream(dead));
		assertNull(text(dialog, R.id.shoutcast_text));
		assertEquals(dead, this.host.activity.lastBadHtml);
	}

	/**
	 * Serves a status page at /7.html on a local server.
	 * @return the URL of the stream on that server
	 */
	private String serve(final String page) throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 takes the system default.
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		this.server.createContext("/7.html", exchange -> {
			this.requests.incrementAndGet();
			final byte[] body = page.getBytes("UTF-8");
			// The exact byte length is sent, so the response ends where the page ends.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		this.server.start();
		// Only /7.html is served; the returned stream path shares its host and port but has no
		// handler.
		return "http://127.0.0.1:" + this.server.getAddress().getPort() + "/stream";
	}

	/**
	 * Adds a live stream to the shown playlist.
	 * @return its row
	 */
	private int addStream(final String url) {
		final RecyclerView list = (RecyclerView) this.host.activity.findViewById(R.id.recycler);
		final Playlist playlist = ((TrackAdapter) list.getAdapter()).playlist;
		playlist.items.add(new AudioItem(url, "Radio Woof", "", TrackType.LIVE_STREAM));
		// The appended item is last, so its row is size minus one.
		return playlist.size() - 1;
	}

	/**
	 * Delivers context group 6 for a row and runs the app until the info dialog shows.
	 */
	private Dialog showInfo(final int row) {
		// Robolectric prepares a dialog only when it creates it, a device each time it is shown
		this.host.activity.removeDialog(2);
		final RoboMenuItem item = new RoboMenuItem(row);
		item.setGroupId(6);
		this.host.activity.onContextItemSelected(item);
		this.host.pump();
		final Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/**
	 * @return the text of a view of the dialog, null when the view is hidden
	 */
	private static String text(final Dialog dialog, final int id) {
		final TextView view = (TextView) dialog.findViewById(id);
		// Anything not visible, whether gone or invisible, reads as null.
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
	}
}
