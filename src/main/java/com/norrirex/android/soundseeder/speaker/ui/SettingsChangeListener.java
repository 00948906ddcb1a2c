/*
 * Preference change callback for SettingsActivity that refreshes each preference's summary and
 * passes speaker mode, buffer size and offset changes on to SpeakerControl. It always returns
 * true, so Android stores every new value.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.preference.ListPreference;
import android.preference.Preference;

import com.norrirex.android.core.ChannelLayout;
import com.norrirex.android.soundseeder.speaker.R;
import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class SettingsChangeListener implements Preference.OnPreferenceChangeListener {
    final SettingsActivity activity;

    SettingsChangeListener(SettingsActivity pActivity) {
        this.activity = pActivity;
    }

	@Override
	public boolean onPreferenceChange(Preference pref, Object value) {
		String stringValue = value.toString();

		if (pref instanceof ListPreference) {
			//always update summary in case of ListPreference
			ListPreference listPref = (ListPreference) pref;
			int prefIndex = listPref.findIndexOfValue(stringValue);
			CharSequence currentSummary = pref.getSummary();
			// Shows the entry label for the chosen value, or clears the summary when the value is
			// not among the entries.
			pref.setSummary(prefIndex >= 0 ? listPref.getEntries()[prefIndex] : null);

			// A list preference whose summary was null before this call only gets its label. The
			// mode or buffer action runs only when a summary was already set.
			if (null != currentSummary) {
				if ("speaker_mode_list".equals(pref.getKey())) {
					// The string value is an index into ChannelLayout.values(), so "1" selects the
					// second layout.
					SpeakerControl.setSpeakerMode(ChannelLayout.values()[Integer.valueOf((String)value)], true);
				}
				else if ("buffer_size".equals(pref.getKey())) {
					SpeakerControl.restartStreamerDelayed();
				}
			}
		}
		else if ("speaker_offset".equals(pref.getKey())) {
			if (SpeakerControl.isPlaying()) {
				//update offset
				SpeakerControl.setOffset((Integer)value);
				pref.setSummary(stringValue + "ms");
				pref.setEnabled(true);
			}
			else {
				//cannot display offset value if there is no connection to a server -> disable value
				pref.setSummary(activity.getString(R.string.notconnected));
				pref.setEnabled(false);
			}
		}
		else {
			//update summary in other cases
			pref.setSummary(stringValue);
		}
		
		return true;
	}
}
