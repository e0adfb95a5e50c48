/*
 * Supplies AudioService with the five action strings this service answers for play, pause, stop,
 * previous and next. The class adds nothing else to AudioService.
 */
package com.dranoto.dog.sounds;

/**
 * The playback service the soundboard screen binds: an AudioService that answers its own
 * "com.dranoto.dog.sounds.soundboard.action..." names.
 */
public class SoundboardService extends AudioService {
	@Override
	String getPlayAction() {
		// AppHost binds this service with a separate ...soundboard.action.START action, which is
		// not among these five.
		return "com.dranoto.dog.sounds.soundboard.action.PLAY";
	}

	@Override
	String getPauseAction() {
		return "com.dranoto.dog.sounds.soundboard.action.PAUSE";
	}

	@Override
	String getStopAction() {
		return "com.dranoto.dog.sounds.soundboard.action.STOP";
	}

	@Override
	String getPrevAction() {
		return "com.dranoto.dog.sounds.soundboard.action.PREV";
	}

	@Override
	String getNextAction() {
		return "com.dranoto.dog.sounds.soundboard.action.NEXT";
	}
}
