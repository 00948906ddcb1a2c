/*
 * Dialog button handler that closes the activity's no-WLAN dialog, reaching it through the
 * activity's noWlanDialog field.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;

class NoWlanCloseListener implements DialogInterface.OnClickListener {

	private final SpeakerMainActivity activity;

	NoWlanCloseListener(SpeakerMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.noWlanDialog.dismiss();
	}
}
