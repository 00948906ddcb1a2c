/*
 * Implemented by the screen. getPositionListener is the only member that returns a value: the
 * screen supplies a listener for AudioTrack position updates instead of receiving an event.
 */
package com.norrirex.android.soundseeder.speaker;

import android.media.AudioTrack;

import com.norrirex.android.soundseeder.speaker.model.Track;
import com.norrirex.android.soundseeder.speaker.model.TrackInfo;

/**
 * What the service and the playback thread report to the screen: the now-playing info, the
 * connected player, the play state, toasts and the ad visibility.
 */
public interface StateListener {
	void setTrackInfo(TrackInfo info);

	void onPlayerChanged(Track player, boolean stopped);

	void onPlayStateChanged(PlayState state);

	void showToast(String text, int duration);

	AudioTrack.OnPlaybackPositionUpdateListener getPositionListener();

	void setAdVisibility(boolean hideAds);
}
