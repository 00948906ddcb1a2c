package com.norrirex.android.soundseeder.speaker;

/**
 * Playback states; SpeakerControl.getStreamState reports Stop while no service is bound.
 */
public enum PlayState {
	Play,
	Pause,
	Stop
}
