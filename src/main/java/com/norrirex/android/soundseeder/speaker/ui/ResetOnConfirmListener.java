/*
 * Dialog button handler that closes shutdownDialog, stops the speaker service through
 * SpeakerControl, and then lets the main activity react through onServiceStopped.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;

import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class ResetOnConfirmListener implements DialogInterface.OnClickListener {
	final SpeakerMainActivity activity;

	ResetOnConfirmListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.shutdownDialog.dismiss();
		SpeakerControl.stopService();
		activity.onServiceStopped();
	}
}
