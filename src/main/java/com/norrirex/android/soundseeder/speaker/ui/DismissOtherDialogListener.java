/*
 * Dialog button handler built with SettingsActivity that closes the dialog that reported the
 * click, whichever button was pressed.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;

class DismissOtherDialogListener implements DialogInterface.OnClickListener {
	final SettingsActivity activity;

	DismissOtherDialogListener(SettingsActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		dialog.dismiss();
	}
}
