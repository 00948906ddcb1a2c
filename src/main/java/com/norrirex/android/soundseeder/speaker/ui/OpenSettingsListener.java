/*
 * Dialog button handler that starts SettingsActivity and then closes the activity's
 * offsetInfoDialog field, rather than the dialog passed to the callback.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;
import android.content.Intent;

class OpenSettingsListener implements DialogInterface.OnClickListener {
    final SpeakerMainActivity activity;

    OpenSettingsListener(SpeakerMainActivity pActivity) {
    	this.activity = pActivity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        activity.startActivity(new Intent(activity, SettingsActivity.class));
    	activity.offsetInfoDialog.dismiss();
    }
}
