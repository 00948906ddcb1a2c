package com.norrirex.android.soundseeder.speaker.ui;

import android.widget.TextView;

import com.norrirex.android.soundseeder.speaker.R;
import com.norrirex.android.soundseeder.speaker.model.Track;

class UpdatePlayerLabelTask implements Runnable {

	private final SpeakerMainActivity activity;
	private final Track player;
	private final boolean skipOffsetInfo;

	UpdatePlayerLabelTask(SpeakerMainActivity activity, Track player,
			boolean skipOffsetInfo) {
		this.activity = activity;
		this.player = player;
		this.skipOffsetInfo = skipOffsetInfo;
	}

	/**
	 * Null resets the label to the select prompt. Otherwise it shows getName and then the offset
	 * info, unless skipOffsetInfo is set.
	 */
	public void run() {
		if (player != null) {
			((TextView) activity.findViewById(R.id.playerselecttwspinner))
					.setText(player.getName());
			if (!skipOffsetInfo) {
				activity.showOffsetInfo();
			}
		} else {
			((TextView) activity.findViewById(R.id.playerselecttwspinner))
					.setText(R.string.selectplayer);
		}
	}
}
