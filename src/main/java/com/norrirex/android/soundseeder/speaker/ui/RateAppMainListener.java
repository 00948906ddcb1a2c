/*
 * Dialog button handler that opens the app's store page, using a market: link when
 * SpeakerService.storeSource is Google and an amzn: link otherwise, then closes the clicked
 * dialog.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.norrirex.android.core.StoreSource;
import com.norrirex.android.soundseeder.speaker.SpeakerService;

class RateAppMainListener implements DialogInterface.OnClickListener {
	final SpeakerMainActivity activity;

	RateAppMainListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			activity.startActivity(new Intent(Intent.ACTION_VIEW,
  					Uri.parse(SpeakerService.storeSource == StoreSource.Google
  						? "market://details?id=com.example.soundseeder.speaker"
  						: "amzn://apps/android?p=com.example.soundseeder.speaker")));
  		} catch (ActivityNotFoundException e) { }

		// Runs even when no activity can open the link, since that exception is caught and dropped
		// above.
		dialog.dismiss();
	}
}
