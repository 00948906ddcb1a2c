/*
 * Dialog button handler that stores whether the given checkbox is checked as the showUpdateInfo
 * flag in the activity's private preferences. It dismisses no dialog itself.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

class UpdateInfoCheckListener implements DialogInterface.OnClickListener {
	final SpeakerMainActivity activity;
    final CheckBox updateCheckBox;

    UpdateInfoCheckListener(SpeakerMainActivity pActivity, CheckBox pCheckBox) {
    	this.activity = pActivity;
        this.updateCheckBox = pCheckBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor prefsPrivateEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        prefsPrivateEditor.putBoolean("showUpdateInfo", this.updateCheckBox.isChecked());
        // commit writes synchronously, so the flag is stored before the callback returns.
        prefsPrivateEditor.commit();
    }
}
