package com.dranoto.dog.sounds;

import android.widget.Toast;

/**
 * Runnable used by Audio120785 to remove the progress
 * dialog and tell the user that the track info could
 * not be loaded.
 */
final class ShowTrackInfoErrorTask implements Runnable {
	final Audio120785 audio;
	
	/**
	 * Create a new ShowTrackInfoErrorTask
	 * @param audio the Audio120785 instance to use
	 */
	ShowTrackInfoErrorTask(final Audio120785 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		//loading the track info failed, so remove
		//the progress dialog and show an error message
		this.audio.removeDialog(3);
		// The activity is the Context for the toast. Dialog 3 is removed first so the message is
		// not hidden behind it.
		Toast.makeText(this.audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
