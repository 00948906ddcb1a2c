package com.norrirex.android.soundseeder.speaker.ui;

import android.app.AlertDialog;
import android.preference.Preference;

import com.norrirex.android.soundseeder.speaker.R;

/**
 * Shows the copyright notice; OK closes it. Returning true marks the click as handled.
 */
class ShowThirdDialogClickListener implements Preference.OnPreferenceClickListener {
	/**
	 * The activity is both the dialog's context and the argument for the OK button's listener.
	 */
	final SettingsActivity activity;

	ShowThirdDialogClickListener(SettingsActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		new AlertDialog.Builder(activity)
			.setTitle(R.string.copyright_title)
			.setMessage(R.string.copyright_notice)
			.setPositiveButton(android.R.string.ok, new DismissDialogListener(activity))
			.show();
		return true;
	}
}
