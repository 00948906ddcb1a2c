/*
 * Runnable, posted to the UI thread by setTrackInfo, that redraws the track area from the
 * activity's trackInfo. A non-null value fills in the title, artist and length, resets the
 * progress and requests cover art. A null value shows the not-connected text, clears the fields
 * and asks for the default cover.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norrirex.android.soundseeder.speaker.R;
import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class UpdateTrackViewTask implements Runnable {

	private final SpeakerMainActivity activity;

	UpdateTrackViewTask(SpeakerMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.trackInfo != null) {
			activity.leftEqualizerIcon.setVisibility(View.GONE);
			activity.rightEqualizerIcon.setVisibility(View.GONE);
			((TextView) activity.findViewById(R.id.songtitle))
					.setText(activity.trackInfo.title);
			((TextView) activity.findViewById(R.id.artist))
					.setText(activity.trackInfo.artist);
			((TextView) activity.findViewById(R.id.artist)).setSelected(true);

			// A length of -1 marks an unknown length: the length view is hidden, the time tick is
			// left empty and the cover key becomes null.
			if (activity.trackInfo.length != -1) {
				((TextView) activity.findViewById(R.id.length))
						.setText(activity.trackInfo.getFormattedLength());
				activity.findViewById(R.id.length).setVisibility(View.VISIBLE);

			} else {
				activity.findViewById(R.id.length).setVisibility(View.GONE);
			}

			((TextView) activity.findViewById(R.id.timetick))
					.setText(activity.trackInfo.length == -1 ? "" : "0:00");
			((ProgressBar) activity.findViewById(R.id.progressBar))
					.setProgress(0);
			// Cover art is requested only while a current player exists.
			if (SpeakerControl.getCurrentPlayer() != null) {
				// The cover key is the player's title, "_" and the track's display name. For
				// example, a player titled Kitchen and a track named Song give "Kitchen_Song".
				activity.coverLoader.loadCover(
						activity.trackInfo.length == -1 ? null
								: SpeakerControl.getCurrentPlayer().getTitle()
										+ "_"
										+ activity.trackInfo.getDisplayName(),
						(ImageView) activity.findViewById(R.id.artworkView),
						true);
			}
		} else {
			((TextView) activity.findViewById(R.id.songtitle))
					.setText(R.string.notconnected);
			((TextView) activity.findViewById(R.id.artist)).setText("");
			((TextView) activity.findViewById(R.id.length)).setText("");
			((TextView) activity.findViewById(R.id.timetick)).setText("");
			((ProgressBar) activity.findViewById(R.id.progressBar))
					.setProgress(0);
			// A null key with false asks for the default cover while not connected.
			activity.coverLoader
					.loadCover(null,
							(ImageView) activity.findViewById(R.id.artworkView),
							false);
		}
	}
}
