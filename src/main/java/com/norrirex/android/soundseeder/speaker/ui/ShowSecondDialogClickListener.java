/*
 * Preference click handler that builds a fresh release notes dialog from SettingsActivity, shows
 * it and returns true so the click counts as handled.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.preference.Preference;

class ShowSecondDialogClickListener implements Preference.OnPreferenceClickListener {
	final SettingsActivity activity;

	ShowSecondDialogClickListener(SettingsActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public boolean onPreferenceClick(Preference preference) {
		activity.createReleaseNotesDialog().show();
		return true;
	}
}
