/*
 * Stops and releases a replaced AudioTrack after a one-second delay on its own thread; any
 * exception is ignored.
 */
package com.norrirex.android.soundseeder.speaker;

import android.media.AudioTrack;

class TrackReleaser implements Runnable {
	final AudioTrack track;
	final PlaybackThread owner;

	TrackReleaser(PlaybackThread owner, AudioTrack track) {
		this.owner = owner;
		this.track = track;
	}

	public void run() {
		try {
			Thread.sleep(1000);
			track.stop();
			track.release();
		} catch (Exception e) {
		}
	}
}
