package com.norrirex.android.soundseeder.speaker;

/**
 * Playback states; SpeakerControl.getState reports Stop while no service is bound.
 */
public enum PlayState {
	Play,
	Pause,
	Stop
}
