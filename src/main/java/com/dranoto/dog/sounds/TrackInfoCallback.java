package com.dranoto.dog.sounds;

/**
 * Callback which shows the track info dialog
 * once the track info of an AudioItem is loaded.
 */
final class TrackInfoCallback implements TrackInfoListener {
	final Audio120785 audio;
	final AudioItem item;
	
	/**
	 * Create a new TrackInfoCallback
	 * @param audio the Audio120785 to use
	 * @param item the AudioItem to use
	 */
	TrackInfoCallback(final Audio120785 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo trackInfo) {
		//remove the progress dialog
		this.audio.removeDialog(3);
		
		//clear previous track info
		Audio120785.clearPreviousTrackInfo(this.audio);

		//fill in the track info, empty if none was loaded
		this.audio.trackInfoTitle = this.item.title;
		// A null trackInfo leaves artist, album and year as empty strings, never null.
		if (trackInfo != null) {
			this.audio.trackInfoArtist = trackInfo.artist;
			this.audio.trackInfoAlbum = trackInfo.album;
			this.audio.trackInfoYear = trackInfo.year;
		} else {
			this.audio.trackInfoArtist = "";
			this.audio.trackInfoAlbum = "";
			this.audio.trackInfoYear = "";
		}
		// The stream section is always cleared: a file has none.
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio120785.refreshTrackDisplay(this.audio);
		// The flag is set and the fetch is marked over before dialog 2 is shown.
		this.audio.showingTrackInfo = true;
		Audio120785.notifyTrackInfoReady(this.audio);
		//show the track info dialog
		this.audio.showDialog(2);
	}
}
