package com.dranoto.dog.sounds;

/**
 * Result listener for an AudioItem. Results are passed on to the
 * Audio120785 activity; for the error codes -3 and -1 the URL
 * is remembered by the activity, which does not fetch it again.
 */
final class AudioResultListener implements PlaylistHandler.ResultListener {
	final Audio120785 audio;
	final AudioItem item;
	
	/**
	 * Create a new AudioResultListener
	 * @param audio the Audio120785 instance to use
	 * @param item the AudioItem associated with the result 
	 */
	AudioResultListener(final Audio120785 audio, final AudioItem item) {
		this.audio = audio;
		this.item = item;
	}
	
	@Override
	public final void onError(final String url, final int status) {
		// Only statuses -3 and -1 store the URL. Any other status is ignored.
		switch (status) {
			case -3:
			case -1:
				this.audio.lastBadHtml = url;
				break;
		}
	}
	
	@Override
	public final void onResult(final PlaylistResult result) {
		// All results go to the activity together with the item that was requested.
		this.audio.showStreamInfo(this.item, result);
	}
}
