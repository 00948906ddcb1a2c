/*
 * Dialog button handler for SpeakerMainActivity that closes the activity's shutdown dialog,
 * whichever button was pressed.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;

class DismissConfirmListener implements DialogInterface.OnClickListener {
	final SpeakerMainActivity activity;

	DismissConfirmListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Dismisses shutdownDialog itself, not the dialog passed in.
		activity.shutdownDialog.dismiss();
	}
}
