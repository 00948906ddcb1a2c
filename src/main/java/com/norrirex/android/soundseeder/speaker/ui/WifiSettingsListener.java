/*
 * No-WLAN dialog button that opens the Wi-Fi settings. If the standard settings intent finds no
 * activity, it tries an explicit settings component instead.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.widget.Toast;

class WifiSettingsListener implements DialogInterface.OnClickListener {

	private final SpeakerMainActivity activity;

	WifiSettingsListener(SpeakerMainActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		try {
			activity.startActivity(new Intent(
					Settings.ACTION_WIFI_SETTINGS));
		} catch (ActivityNotFoundException e) {
			// Fallback when no activity handles ACTION_WIFI_SETTINGS.
			try {
				Intent intent = new Intent();
				intent.setClassName("com.android.settings",
						"com.android.settings.wifi.Settings_Wifi_Settings");
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e2) {
				Toast.makeText(activity, "Setting not found",
						Toast.LENGTH_SHORT).show();
				// When both attempts fail, a toast is shown and the no-WLAN dialog stays open.
				return;
			}
		}
		// Reached only after a settings screen was started.
		activity.noWlanDialog.dismiss();
	}
}
