/*
 * Preference change handler that forwards a switched boolean setting to
 * SpeakerControl.setKeepAlive.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.preference.Preference;

import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class SettingsPreferenceListener implements Preference.OnPreferenceChangeListener {

	private final SettingsActivity activity;

	SettingsPreferenceListener(SettingsActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onPreferenceChange(Preference preference, Object newValue) {
		// The value is cast to Boolean, so this listener fits only a two-state preference.
		// Returning true lets Android store the new value.
		SpeakerControl.setKeepAlive((Boolean) newValue);
		return true;
	}

}
