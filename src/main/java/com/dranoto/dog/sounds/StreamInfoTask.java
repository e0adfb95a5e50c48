/*
 * Fetches a Shoutcast status page on an AsyncTask worker thread and parses its comma-separated
 * body into a PlaylistResult. doInBackground records any failure in the error field and returns an
 * empty result instead of null. onPostExecute then reports the error, if any, before delivering
 * the result, so the listener always receives onResult exactly once.
 */
package com.dranoto.dog.sounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's Shoutcast server for its status page (/7.html on the
 * stream's host and port) and hands the status to a ResultListener. A failed
 * fetch reports onError first and then the empty result.
 */
final class StreamInfoTask extends TrackInfoTask<String, PlaylistResult> {
	final PlaylistHandler.ResultListener listener;
	private String url;
	/**
	 * 0 means no failure. -3 is set when fetching failed, including a malformed URL, since
	 * MalformedURLException is an IOException. -1 is set when the page did not parse. AsyncTask
	 * reads the field in onPostExecute only after doInBackground has returned.
	 */
	private int error;

	/**
	 * Create a new StreamInfoTask
	 * @param listener the listener given the result
	 */
	StreamInfoTask(final PlaylistHandler.ResultListener listener) {
		this.listener = listener;
	}

	@Override
	protected final PlaylistResult doInBackground(final String... urls) {
		this.url = urls[0];
		final String page;
		try {
			final URL stream = new URL(this.url);
			final HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html").openConnection();
			//the server sends the stream itself to anything but a browser
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			try {
				final BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
				final StringBuilder text = new StringBuilder();
				// readLine strips line breaks, so the lines are joined with nothing between them
				// before parsing.
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					text.append(line);
				}
				reader.close();
				page = text.toString();
			}
			finally {
				// Runs after a read failure too, before the IOException reaches the catch below.
				connection.disconnect();
			}
		}
		catch (IOException ex) {
			this.error = -3;
			return PlaylistResult.empty();
		}
		final PlaylistResult result = StreamInfoTask.parse(page);
		if (result == null) {
			this.error = -1;
			return PlaylistResult.empty();
		}
		return result;
	}

	@Override
	protected final void onPostExecute(final PlaylistResult result) {
		// The error goes first, so a listener sees onError before the empty result that follows
		// it.
		if (this.error != 0) {
			this.listener.onError(this.url, this.error);
		}
		this.listener.onResult(result);
	}

	/**
	 * Reads the status page's body: current listeners, stream status, peak listeners,
	 * max listeners, unique listeners, bitrate and song title, comma-separated (the
	 * title may hold commas itself).
	 * @return the status, or null when the page is not in that form
	 */
	private static PlaylistResult parse(final String page) {
		// Tags are removed first, then the split is limited to 7 parts so commas in the title
		// survive. For example, <body>12,1,40,100,30,128,Song, Live</body> gives fields
		// 12,1,40,100,30,128 and "Song, Live".
		final String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
		// Fewer than seven parts, such as an error page with no commas, yields null and so error
		// -1.
		if (fields.length != 7) {
			return null;
		}
		try {
			// In the example, max is 100 and the call passes 1, 12, 100, 40, 100, 128, "Song,
			// Live" in that order. Any non-numeric field throws NumberFormatException and ends in
			// null.
			final int max = Integer.parseInt(fields[3].trim());
			return new PlaylistResult(Integer.parseInt(fields[1].trim()), Integer.parseInt(fields[0].trim()), max,
					Integer.parseInt(fields[2].trim()), max, Integer.parseInt(fields[5].trim()), fields[6].trim());
		}
		catch (NumberFormatException ex) {
			return null;
		}
	}
}
