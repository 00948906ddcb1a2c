/*
 * Dialog button handler built with SpeakerMainActivity that closes the dialog that reported the
 * click, whichever button it was.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;

class DismissNeutralListener implements DialogInterface.OnClickListener {
	final SpeakerMainActivity activity;

	DismissNeutralListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
