package com.dranoto.dog.sounds;

/**
 * Runnable used by Audio120785 to show the track info dialog
 * with empty track info after the progress dialog is removed.
 */
final class ApplyEmptyTrackInfoTask implements Runnable {
	final Audio120785 audio;
	final AudioItem item;
	
	/**
	 * Create a new ApplyEmptyTrackInfoTask
	 * @param audio the Audio120785 to use
	 * @param item the AudioItem to apply empty track info
	 */
	ApplyEmptyTrackInfoTask(final Audio120785 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}

	@Override
	public final void run() {
		//remove the progress dialog
		this.audio.removeDialog(3);
		
		//clear previous track info
		Audio120785.clearPreviousTrackInfo(this.audio);

		//fill in empty track info, notify and show
		this.audio.trackInfoTitle = this.item.title;
		this.audio.trackInfoArtist = "";
		this.audio.trackInfoAlbum = "";
		this.audio.trackInfoYear = "";
		this.audio.trackInfoShoutcast = "";
		this.audio.trackInfoDescription = this.item.description;
		Audio120785.refreshTrackDisplay(this.audio);
		// The flag is set and the fetch is marked over before dialog 2 is shown, as in
		// TrackInfoCallback.
		this.audio.showingTrackInfo = true;
		Audio120785.notifyTrackInfoReady(this.audio);
		//show the track info dialog
		this.audio.showDialog(2);
	}
}
