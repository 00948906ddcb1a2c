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
	private double				smoothedDrift	= 0d;
	final PlaybackThread		owner;
	long						lastFramePosition	= 0l, lastNanoTime = 0l;
	AudioTrack lastTrack = null;

	PlaybackWatchThread(PlaybackThread owner, String name) {
		super(name);
		this.owner = owner;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	@Override
	public void run() {
		int frequencyCount = 0;
		double driftSlope;

		while (!isInterrupted()) {
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				return;
			}

			Sensitivity sensitivity = owner.getAutoSyncMode();
			AudioTrack localAudioTrack = owner.getAudioTrack();

			if (localAudioTrack != null && sensitivity != Sensitivity.Off) {

				frequencyCount++;
				if (DeviceInfo.isKitKatOrLater()) {

					AudioTimestamp lTimestamp = new AudioTimestamp();
					// no timestamp while paused or just started: the next check compares with the last one
					if (!localAudioTrack.getTimestamp(lTimestamp)) {
						continue;
					}

					double thisDuration = (lTimestamp.framePosition - lastFramePosition) * 1000.0 / localAudioTrack.getSampleRate();
					lastFramePosition = lTimestamp.framePosition;

					double thisClock = (lTimestamp.nanoTime - lastNanoTime) / 1000.0 / 1000.0;
					lastNanoTime = lTimestamp.nanoTime;

					driftSlope = thisClock - thisDuration;
					smoothedDrift += driftSlope;

					if (!localAudioTrack.equals(lastTrack)) {
						smoothedDrift = 0;
						frequencyCount = 1;
						lastTrack = localAudioTrack;
					}

					if (Math.abs(smoothedDrift) > sensitivity.getValue() || sensitivity == Sensitivity.Extreme
							&& (frequencyCount % (((sensitivity.getValue() + 1) * 2)) == 0)) {
						owner.detachTrack();
						frequencyCount = 0;
					}
				} else {
					if (!localAudioTrack.equals(lastTrack)) {
						frequencyCount = 1;
						lastTrack = localAudioTrack;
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
