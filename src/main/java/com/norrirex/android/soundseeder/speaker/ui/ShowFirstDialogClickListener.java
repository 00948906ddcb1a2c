/*
 * Preference click handler that builds a new licenses dialog from SettingsActivity, shows it and
 * returns true to mark the click as handled.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.preference.Preference;

class ShowFirstDialogClickListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity activity;

	ShowFirstDialogClickListener(SettingsActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.createLicensesDialog().show();
		return true;
	}
}
