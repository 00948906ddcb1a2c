/*
 * Runnable that turns the attached AudioTrack's playback position into an m:ss label and a
 * progress percentage on SpeakerMainActivity. attachTrack stores the track and sets the pending
 * flag, and run clears that flag in its finally block whatever happens, so isPending reports
 * whether an attached update has yet to run. The labels are redrawn only when the whole second
 * changes.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.media.AudioTrack;
import android.view.View;

import com.norrirex.android.device.DeviceInfo;
import com.norrirex.android.soundseeder.speaker.PlayState;
import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class PlaybackProgressUpdater implements Runnable {
    private boolean pending;
    final SpeakerMainActivity activity;
	int lastSecond;
	AudioTrack track;
    final StringBuilder timeBuilder;

    PlaybackProgressUpdater(SpeakerMainActivity pActivity) {
    	this.activity = pActivity;
    	this.lastSecond = -1;
    	this.timeBuilder = new StringBuilder(8);
    }

    void attachTrack(AudioTrack currentAudioTrack) {
        this.pending = true;
        this.track = currentAudioTrack;
    }
    
	boolean isPending()
	{
		return this.pending;
	}

	@Override
	public void run() {
        try {
        	if (this.track.getState() == AudioTrack.STATE_INITIALIZED && activity.trackInfo != null) {
            	// The head position counts frames, so 441000 frames at 44100 Hz give 10000 ms,
            	// before the position offset is added.
            	long playbackTime = (1000L * this.track.getPlaybackHeadPosition()) / this.track.getSampleRate();
            	// Adds the position offset from SpeakerControl to the time played on this track.
            	playbackTime += SpeakerControl.getPositionOffset();
            	// For 125000 ms this gives seconds 5 and minutes 2, shown as 2:05 with the zero
            	// pad below. Minutes are taken modulo 60, so hours are not shown.
            	int seconds = (int) ((playbackTime / 1000) % 60);
                // lastSecond starts at -1, so the first run always writes the label.
                if (seconds != this.lastSecond) {
                	this.lastSecond = seconds;
                	int minutes = (int) ((playbackTime / 1000 / 60) % 60);
                    this.timeBuilder.setLength(0);
                    this.timeBuilder.append(minutes).append(":");
                    if (seconds < 10) {
                    	this.timeBuilder.append(0);
                    }
                    this.timeBuilder.append(seconds);
                    activity.timeTick.setText(this.timeBuilder.toString());
                    // A length of -1 means no percentage is drawn.
                    if (activity.trackInfo.length != -1) {
                    	activity.progressBar.setProgress(DeviceInfo.getPercent(playbackTime, activity.trackInfo.length));
                    }
                    // unknown duration: show the stream indicator while playing
                    if (activity.trackInfo.length == -1) {
                    	PlayState state = SpeakerControl.getStreamState();
                    	if (state == PlayState.Play) {
                    		activity.leftEqualizerIcon.setVisibility(View.VISIBLE);
                			activity.rightEqualizerIcon.setVisibility(View.VISIBLE);
        					if (activity.leftEqualizerAnim.isRunning()) {
        						// already spinning
        					} else {
        						activity.leftEqualizerAnim.start();
        						activity.rightEqualizerAnim.start();
        					}
                		}
                    }
                }
        	}
        }
        catch (IllegalStateException e) {
        	//ignore exception
        }
        finally {
        	// This also clears the flag when the state check fails or the exception is swallowed.
        	this.pending = false;
        }
    }
}
