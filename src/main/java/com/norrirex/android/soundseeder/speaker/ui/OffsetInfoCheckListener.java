/*
 * Dialog button handler that stores whether the checkbox given at construction is checked as the
 * showOffsetInfo flag in the activity's private preferences, then closes offsetInfoDialog.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.CheckBox;

class OffsetInfoCheckListener implements DialogInterface.OnClickListener {
    final SpeakerMainActivity activity;
    final CheckBox offsetCheckBox;

    OffsetInfoCheckListener(SpeakerMainActivity pActivity, CheckBox pCheckBox) {
    	this.activity = pActivity;
    	this.offsetCheckBox = pCheckBox;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        SharedPreferences.Editor prefsPrivateEditor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        prefsPrivateEditor.putBoolean("showOffsetInfo", this.offsetCheckBox.isChecked());
        // commit writes synchronously and returns after the value is stored, so a later read sees
        // the new flag.
        prefsPrivateEditor.commit();
    	
        // Closes the activity's offsetInfoDialog field, not the dialog argument.
        activity.offsetInfoDialog.dismiss();
    }
}
