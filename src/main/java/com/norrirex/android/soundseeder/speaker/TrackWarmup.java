/*
 * Exercises the audio output once before real playback. It creates a muted 44.1 kHz mono 16-bit
 * stream track with the minimum buffer size, writes zero bytes worth twice that buffer size, plays
 * and flushes it, then releases it after about 300 ms.
 */
package com.norrirex.android.soundseeder.speaker;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

/**
 * warm up audiotrack
 */
class TrackWarmup extends Thread {
	final SpeakerService	service;

	TrackWarmup(SpeakerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		AudioTrack mAudioTrack = null;

		int mSampleRate = 44100;
		int mChannelConfig = AudioFormat.CHANNEL_OUT_MONO;
		int mAudioBufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannelConfig,
				AudioFormat.ENCODING_PCM_16BIT);
		mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, mSampleRate, mChannelConfig,
				AudioFormat.ENCODING_PCM_16BIT, mAudioBufferSize, AudioTrack.MODE_STREAM);
		mAudioTrack.setStereoVolume(0f, 0f);
		// play silence
		final byte[] bytes_samples = new byte[mAudioBufferSize * 2];
		mAudioTrack.write(bytes_samples, 0, bytes_samples.length);
		mAudioTrack.play();
		mAudioTrack.flush();

		try {
			Thread.sleep(300);
		} catch (InterruptedException e) {
		}

		mAudioTrack.release();
		mAudioTrack = null;

	}
}
