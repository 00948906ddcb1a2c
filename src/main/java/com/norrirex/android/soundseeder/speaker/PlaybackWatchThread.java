/*
 * Checks the playback track every five seconds and, when it has drifted, detaches it through the
 * owner so the owner builds a new one. On KitKat and later it compares wall-clock time between two
 * AudioTimestamp readings with the audio played between them and sums the difference; the sum
 * resets whenever the owner has a new track. Older releases have no timestamps, so there the track
 * is detached after a fixed number of checks. Nothing is done while no track exists or the
 * sensitivity is Off.
 */
package com.norrirex.android.soundseeder.speaker;

import android.annotation.TargetApi;
import android.media.AudioTimestamp;
import android.media.AudioTrack;
import android.os.Build;

import com.norrirex.android.core.Sensitivity;
import com.norrirex.android.device.DeviceInfo;

class PlaybackWatchThread extends Thread {

	/**
	 * Accumulated difference between elapsed system time and played audio in ms
	 */
	private double				accumulatedDrift	= 0d;
	final PlaybackThread		owner;
	long						lastFramePosition	= 0L, lastNanoTime = 0L;
	AudioTrack lastTrack = null;

	PlaybackWatchThread(PlaybackThread owner, String name) {
		super(name);
		this.owner = owner;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void run() {
		int frequencyCount = 0;
		double drift;

		while (!isInterrupted()) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}

			Sensitivity sensitivity = owner.getAutoSyncMode();
			AudioTrack track = owner.getAudioTrack();

			if (track != null && sensitivity != Sensitivity.Off) {

				frequencyCount++;
				if (DeviceInfo.isKitKatOrLater()) {

					AudioTimestamp timestamp = new AudioTimestamp();
					// no timestamp while paused or just started: the next check compares with the last one
					if (!track.getTimestamp(timestamp)) {
						continue;
					}

					// Frames played since the last reading, in milliseconds; a reading 5000 ms
					// later with 4995 ms of audio adds 5 ms of drift.
					double thisDuration = (timestamp.framePosition - lastFramePosition) * 1000.0 / track.getSampleRate();
					lastFramePosition = timestamp.framePosition;

					double thisClock = (timestamp.nanoTime - lastNanoTime) / 1000.0 / 1000.0;
					lastNanoTime = timestamp.nanoTime;

					drift = thisClock - thisDuration;
					accumulatedDrift += drift;

					// The first reading of a new track is measured against the old track's values,
					// so the sum is cleared after it.
					if (!track.equals(lastTrack)) {
						accumulatedDrift = 0;
						frequencyCount = 1;
						lastTrack = track;
					}

					// Detaches once the absolute sum passes the sensitivity value; with Extreme it
					// also detaches every (value+1)*2 checks regardless of drift.
					if (Math.abs(accumulatedDrift) > sensitivity.getValue() || sensitivity == Sensitivity.Extreme
							&& (frequencyCount % (((sensitivity.getValue() + 1) * 2)) == 0)) {
						owner.detachTrack();
						frequencyCount = 0;
					}
				} else {
					if (!track.equals(lastTrack)) {
						frequencyCount = 1;
						lastTrack = track;
					}

					// without timestamps the track is detached after a fixed number of checks
					if (frequencyCount % (sensitivity.getValue() * 2) == 0) {
						owner.detachTrack();
						frequencyCount = 0;
					}
				}
			}
		}

	}
}
