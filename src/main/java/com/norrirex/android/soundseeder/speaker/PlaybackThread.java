/*
 * Plays the stream: run takes StreamPacket objects from the service queue and creates a new
 * AudioTrack when a key frame arrives, the channel layout changes or no usable track exists. Each
 * packet is written either at once or when its timestamp, less the track's buffer latency, comes
 * due. Late packets are still written until 12288 bytes have piled up and are then dropped, and a
 * position offset maps the track's head to stream position. The track is shared with interrupt and
 * with PlaybackWatchThread, which the constructor starts and which may detach it to force
 * recreation; all access is guarded by synchronized("ATLock"), and because string literals are
 * interned this is one monitor for every block that locks that literal.
 */
package com.norrirex.android.soundseeder.speaker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Process;
import android.preference.PreferenceManager;
import android.util.Log;

import com.norrirex.android.core.DuckingMode;
import com.norrirex.android.core.Sensitivity;
import com.norrirex.android.core.StreamPacket;
import com.norrirex.android.device.DeviceInfo;

public class PlaybackThread extends Thread {

	/**
	 * Milliseconds added to the track's played time to get stream position; set when a track is
	 * created and shifted by drift compensation.
	 */
	private long						positionOffset	= 0;
	/**
	 * Bytes written while behind schedule since the last on-time packet; once it passes 12288,
	 * further late packets are dropped.
	 */
	private int							bufferedBytes;
	private AudioTrack					audioTrack		= null;
	private Thread						watchThread;
	/**
	 * Duration of the track buffer; each write is made this much earlier than the packet
	 * timestamp.
	 */
	private long						latencyMs;
	private boolean						stopRequested	= false;
	private StateListener				stateListener;
	/**
	 * Static, so all instances see the service of the last constructed one.
	 */
	static SpeakerService				service;
	/**
	 * State of the sleep loop before a timed write; sleepAdjustMs keeps its value from packet to
	 * packet.
	 */
	long								sleepStartNanos, sleptMs = 0, lastSleepMs = 0, sleepAdjustMs = 5L;
	private DuckingMode					volumeMode		= DuckingMode.Full;

	public PlaybackThread(SpeakerService service) {
		super("SpeakerPlaybackThread");
		PlaybackThread.service = service;
		startWatchThread();
	}

	public AudioTrack getAudioTrack() {
		synchronized ("ATLock") {
			return audioTrack;
		}
	}

	@Override
	public void run() {

		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		AudioManager am = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		stateListener = service.getPlayerListener();
		if (stateListener != null) {
			stateListener.onPlayStateChanged(PlayState.Play);
		}

		while (!stopRequested) {

			StreamPacket packet;
			try {
				// wait for a packet to read
				packet = service.takePacket();
				if (packet == null) {
					break;
				}
			} catch (InterruptedException e) {
				break;
			}

			AudioTrack lastTrack = getAudioTrack();

			// compared with the channels that the switch below gives the track: mono stays, all else is stereo
			if (packet.isKeyFrame() || lastTrack == null || lastTrack.getState() != AudioTrack.STATE_INITIALIZED
					|| lastTrack.getChannelConfiguration() != (packet.getChannelConfig() == AudioFormat.CHANNEL_OUT_MONO ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO)) {
				if (packet.getSampleRate() > 0) {
					synchronized ("ATLock") {
						if (getAudioTrack() != null) {
							getAudioTrack().setPlaybackPositionUpdateListener(null);
							setAudioTrack(null);

							if (packet.isKeyFrame()) {
								// force garbage collection
								System.gc();
							}
						}
					}

					// number of channels
					int chn = 1;
					switch (packet.getChannelConfig()) {
					case AudioFormat.CHANNEL_OUT_MONO:
						chn = 1;
						break;
					case AudioFormat.CHANNEL_OUT_STEREO:
						chn = 2;
						break;
					default:
						// set stereo if none was specified
						packet.setChannelConfig(AudioFormat.CHANNEL_OUT_STEREO);
						chn = 2;
					}

					int bps = 16;
					switch (packet.getEncoding()) {
					case AudioFormat.ENCODING_PCM_16BIT:
						bps = 16;
						break;
					case AudioFormat.ENCODING_PCM_8BIT:
						bps = 8;
						break;
					default:
						bps = 16;
					}

					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
					// The setting holds "0" to "4", giving a factor of 1 to 5 on the minimum
					// buffer size. It defaults to "2", a factor of 3, and any other number keeps a
					// factor of 1, so a minimum of 4000 bytes becomes 12000 by default.
					String bufferss = settings.getString("buffer_size", String.valueOf(2));
					int bufferSizeSetting = Integer.parseInt(bufferss);
					int bufferSizeFactor = 1;

					switch (bufferSizeSetting) {
					case 0:
						bufferSizeFactor = 1;
						break;
					case 1:
						bufferSizeFactor = 2;
						break;
					case 2:
						bufferSizeFactor = 3;
						break;
					case 3:
						bufferSizeFactor = 4;
						break;
					case 4:
						bufferSizeFactor = 5;
						break;
					default:
					}

					int bufferSize = bufferSizeFactor
							* AudioTrack.getMinBufferSize(packet.getSampleRate(), packet.getChannelConfig(), packet.getEncoding());
					// Computed by DeviceInfo.calculateDurationMs from the buffer's byte size,
					// channel count, sample rate and bits per sample.
					latencyMs = DeviceInfo.calculateDurationMs(bufferSize, chn, packet.getSampleRate(), bps);
					// Starting at the cap means the first late packet after a new track is
					// dropped, since 12288 plus any size exceeds 12288.
					bufferedBytes = 12288;

					// Stream position minus the milliseconds until the packet is due, so a head at
					// 0 maps back to it: position 10000 due in 300 ms gives 9700.
					positionOffset = packet.getPosition() - (packet.getTimestamp() - System.nanoTime() / 1000 / 1000);

					synchronized ("ATLock") {
						createTrack(packet.getSampleRate(), packet.getChannelConfig(), packet.getEncoding(), bufferSize);
						// Notifies every sampleRate/4 frames, which is every quarter second.
						getAudioTrack().setPositionNotificationPeriod(packet.getSampleRate() / 4);
						
						if (service.getPlayerListener() != null) {
							getAudioTrack().setPlaybackPositionUpdateListener(service.getPlayerListener().getPositionListener());
						}

						am.requestAudioFocus(service, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
					}

				}
			}

			// A packet without a timestamp is written straight away, with no scheduling or drop
			// check.
			if (packet.getTimestamp() <= 0) {
				synchronized ("ATLock") {
					if (getAudioTrack().getState() == AudioTrack.STATE_INITIALIZED) {
						getAudioTrack().write(packet.getData(), 0, packet.getSize());
					}
					if (getAudioTrack().getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
						getAudioTrack().play();
					}
				}
				packet.release();
				continue;
			} else { // schedule playback
				// a negative wait time means we are behind schedule
				long waitFor = packet.getTimestamp() - latencyMs - System.nanoTime() / 1000 / 1000;

				// A packet due 1000 ms ahead with 200 ms latency waits 800 ms; a late packet is
				// still written until the late bytes pass 12288.
				if (waitFor < 0) {
					bufferedBytes += packet.getSize();
					if (bufferedBytes > 12288) {
						// too far behind: drop the packet
						packet.release();
						continue;
					}
				} else {
					// An on-time packet clears the late-byte count.
					bufferedBytes = 0;
					try {
						sleptMs = 0;
						lastSleepMs = 0;
						// Sleeps in 5 ms steps and stops sleepAdjustMs short of the target to
						// allow for overshoot. If a 5 ms sleep actually took 12 ms, the next
						// adjust is 7 ms, and it never drops below 5; with a wait of 800 ms and an
						// adjust of 5, the loop runs until 795 ms have passed.
						while (sleptMs < waitFor - sleepAdjustMs) {
							sleepStartNanos = System.nanoTime();
							Thread.sleep(5);
							lastSleepMs = (System.nanoTime() - sleepStartNanos) / 1000 / 1000;
							sleepAdjustMs = Math.max(5, lastSleepMs - 5);
							sleptMs += lastSleepMs;
						}

					} catch (InterruptedException e) {
						break;
					}
				}

				synchronized ("ATLock") {
					if (audioTrack != null) {
						if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
							audioTrack.write(packet.getData(), 0, packet.getSize());
							if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
								audioTrack.play();
							}

							// Head position in frames, converted to milliseconds and plus the
							// offset, gives the expected stream position.
							long computedPosition = getAudioTrack().getPlaybackHeadPosition() * 1000L / getAudioTrack().getSampleRate()
									+ getPositionOffset();
							long driftms = packet.getPosition() - computedPosition;
							if (packet.getPosition() != 0) {
								// Beyond 100 ms either way, the offset absorbs the whole drift: a
								// packet position of 5000 against 4850 computed moves the offset
								// up by 150. A packet position of 0 is never used for this.
								if (driftms > 100 || driftms < -100) {
									// drift compensation
									setPositionOffset(driftms + getPositionOffset());
								}
							}

						}
					}
				}
				packet.release();
			}
		}

		// After the loop, audio focus is given back, the track is stopped and released, and Stop
		// is reported.
		am.abandonAudioFocus(service);

		synchronized ("ATLock") {
			if (audioTrack != null) {
				if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					audioTrack.stop();
				}
				audioTrack.release();
			}
		}

		stateListener = service.getPlayerListener();
		if (stateListener != null) {
			stateListener.onPlayStateChanged(PlayState.Stop);
		}

	}

	public void setAudioTrack(AudioTrack mAudiotrack) {

		synchronized ("ATLock") {
			if (this.audioTrack != null && this.audioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				// An initialized old track is stopped and released a second later on its own
				// thread, so the caller does not block and the old track can drain its buffered
				// audio.
				releaseTrackLater(this.audioTrack);
			}
			this.audioTrack = mAudiotrack;
		}

		// Reapplies the current ducking gain to the new track; with null, nothing is set.
		setVolumeMode(volumeMode);
	}

	public void releaseTrackLater(AudioTrack track) {
		new Thread(new TrackReleaser(this, track)).start();
	}

	@SuppressLint("NewApi")
	public void createTrack(int freq, int channelConfiguration, int audioFormat, int bufferSize) {

		synchronized ("ATLock") {

			// On Gingerbread and later the track gets the fixed session id 1232; the broadcast
			// below passes the track's session id so effect controllers can attach to it.
			if (DeviceInfo.isGingerbreadOrLater()) {
				// fixed audio session id
				this.setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, freq, channelConfiguration, audioFormat, bufferSize,
						AudioTrack.MODE_STREAM, 1232));

			} else {
				this.setAudioTrack(new AudioTrack(AudioManager.STREAM_MUSIC, freq, channelConfiguration, audioFormat, bufferSize,
						AudioTrack.MODE_STREAM));

			}

			// A failed play is only logged; run calls play again when it writes.
			try {
				audioTrack.play();
			} catch (IllegalStateException e) {
				Log.e("SpeakerPlaybackThread", "audiotrack.play()", e);
			}
			
			if (DeviceInfo.isGingerbreadOrLater() && audioTrack != null) {
				Intent i = new Intent(AudioEffect.ACTION_OPEN_AUDIO_EFFECT_CONTROL_SESSION);

				// pass the AudioTrack session ID
				i.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioTrack.getAudioSessionId());

				// pass the content type
				i.putExtra(AudioEffect.EXTRA_CONTENT_TYPE, AudioEffect.CONTENT_TYPE_MUSIC);

				// tell who you are (optional)
				i.putExtra(AudioEffect.EXTRA_PACKAGE_NAME, service.getPackageName());

				// broadcast the intent
				service.sendBroadcast(i);
			}
		}

	}

	protected long getPositionOffset() {
		return positionOffset;
	}

	protected long setPositionOffset(long positionOffset) {
		this.positionOffset = positionOffset;
		return positionOffset;
	}

	@Override
	public void interrupt() {
		super.interrupt();
		// stopRequested ends the run loop at its next check, while super.interrupt wakes a blocked
		// takePacket or sleep.
		stopRequested = true;

		try {
			synchronized ("ATLock") {
				if (getAudioTrack() != null) {
					if (getAudioTrack().getPlayState() != AudioTrack.PLAYSTATE_STOPPED) {
						getAudioTrack().stop();
						getAudioTrack().release();
					}
					getAudioTrack().setPlaybackPositionUpdateListener(null);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		try {
			if (service.getPlayerListener() != null) {
				// Pause is reported here; run reports Stop once its loop ends.
				service.getPlayerListener().onPlayStateChanged(PlayState.Pause);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (watchThread != null) {
			watchThread.interrupt();
			watchThread = null;
		}

	}

	/**
	 * Full, Mute and Duck give gains of 1, 0 and 0.1 on both channels; the mode is stored even
	 * when no track exists and is applied when the next one is set.
	 */
	void setVolumeMode(DuckingMode mode) {
		this.volumeMode = mode;

		 if (audioTrack != null) {
		 switch (volumeMode) {
		 case Full:
		 audioTrack.setStereoVolume(1f, 1f);
		 break;
		 case Mute:
		 audioTrack.setStereoVolume(0f, 0f);
		 break;
		 case Duck:
		 audioTrack.setStereoVolume(0.1f, 0.1f);
		 break;
		 }
		 }
	}

	/**
	 * Only the current track is updated; tracks created later in run take their listener from the
	 * service instead.
	 */
	public void setStateListener(StateListener listener) {
		if (audioTrack != null) {
			if (listener != null) {
				audioTrack.setPlaybackPositionUpdateListener(listener.getPositionListener());
			} else {
				audioTrack.setPlaybackPositionUpdateListener(null);
			}
		}
	}

	/**
	 * An unknown state, or no track at all, reads as Stop.
	 */
	public PlayState getPlayState() {
		PlayState playState;
		if (audioTrack != null) {

			switch (audioTrack.getPlayState()) {
			case AudioTrack.PLAYSTATE_PAUSED:
				playState = PlayState.Pause;
				break;
			case AudioTrack.PLAYSTATE_PLAYING:
				playState = PlayState.Play;
				break;
			case AudioTrack.PLAYSTATE_STOPPED:
				playState = PlayState.Stop;
				break;
			default:
				playState = PlayState.Stop;
			}
		} else {
			playState = PlayState.Stop;
		}

		return playState;
	}

	/**
	 * Detach / deref the audiotrack so a new one is created later on
	 */
	public void detachTrack() {
		// detach now and release later
		synchronized ("ATLock") {
			// With the field null, the next packet in run creates a new track, while the old one
			// keeps playing until TrackReleaser stops it.
			setAudioTrack(null);
		}
	}

	@SuppressLint("NewApi")
	private void startWatchThread() {
		// Called from the constructor, so watching starts as soon as the instance exists.
		if (watchThread == null || !watchThread.isAlive()) {
			watchThread = new PlaybackWatchThread(this, "audiotrackWatchThread");
		}
		watchThread.start();
	}

	protected Sensitivity getAutoSyncMode() {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(service);
		// The preference stores a Sensitivity ordinal as a string and defaults to Low.
		return Sensitivity.values()[Integer.parseInt(settings.getString("autosyncmode", "" + Sensitivity.Low.ordinal()))];
	}

}
