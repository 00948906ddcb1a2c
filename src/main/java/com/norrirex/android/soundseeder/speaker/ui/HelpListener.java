/*
 * A dialog click listener that starts a VIEW intent for a fixed help page, whatever the dialog or
 * button that fired it.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * The player dialog's Help button: opens the help page that the menu's Help item opens.
 */
class HelpListener implements DialogInterface.OnClickListener {
	final SpeakerMainActivity activity;

	HelpListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.speakerapp.example/help")));
	}
}
