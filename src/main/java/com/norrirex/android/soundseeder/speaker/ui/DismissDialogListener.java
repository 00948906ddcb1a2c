/*
 * Dialog button handler for SettingsActivity that closes whichever dialog delivered the click,
 * regardless of which button was pressed.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	DismissDialogListener(SettingsActivity pActivity)
	{
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
