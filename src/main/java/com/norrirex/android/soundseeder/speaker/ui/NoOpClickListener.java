/*
 * Dialog button handler for SpeakerMainActivity whose onClick body is empty, so a click runs none
 * of this class's code.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;

class NoOpClickListener implements DialogInterface.OnClickListener {
	final SpeakerMainActivity activity;

	NoOpClickListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
	}
}
