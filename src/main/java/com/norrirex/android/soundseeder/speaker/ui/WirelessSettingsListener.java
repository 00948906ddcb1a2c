/*
 * No-WLAN dialog button that opens the wireless settings screen, then closes the dialog.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

class WirelessSettingsListener implements DialogInterface.OnClickListener {

	private final SpeakerMainActivity activity;

	WirelessSettingsListener(SpeakerMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			activity.startActivity(new Intent(
					Settings.ACTION_WIRELESS_SETTINGS));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(activity, "Setting not found", Toast.LENGTH_SHORT)
					.show();
			// If no activity handles the intent, the toast is shown and the dialog stays open.
			return;
		}
		activity.noWlanDialog.dismiss();
	}

}
