/*
 * Runnable, posted to the UI thread, that sets the main screen's play/stop button icon from a
 * PlayState.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.widget.ImageButton;

import com.norrirex.android.soundseeder.speaker.PlayState;
import com.norrirex.android.soundseeder.speaker.R;

class UpdatePlayButtonTask implements Runnable {

	private final SpeakerMainActivity activity;
	private final PlayState state;

	UpdatePlayButtonTask(SpeakerMainActivity activity, PlayState status) {
		this.activity = activity;
		this.state = status;
	}

	@Override
	public void run() {
		// Play shows the stop icon, and Stop and Pause show the play icon. Only these three cases
		// change the icon.
		switch (state) {
		case Play:
			((ImageButton) activity.findViewById(R.id.playerstatus))
					.setImageResource(R.drawable.ic_media_stop);
			break;
		case Stop:
		case Pause:
			((ImageButton) activity.findViewById(R.id.playerstatus))
					.setImageResource(R.drawable.ic_media_play);
			break;
		}
	}
}
