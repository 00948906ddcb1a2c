/*
 * Handles a click by reading the owning preference's seek bar and offsetting its progress by the
 * minimum, committing the value only when the change listener accepts it.
 */
package com.norrirex.android.view;

import android.view.View;

class PreferenceClickListener implements View.OnClickListener {
    final SeekBarDialogPreference owner;

    PreferenceClickListener(SeekBarDialogPreference seekBarDialogPreference) {
        this.owner = seekBarDialogPreference;
    }

    public void onClick(View v) {
        int value = this.owner.minimum + this.owner.seekBar.getProgress();
        // The listener sees the scaled value, while updateValue gets the unscaled one: with
        // minimum 1, progress 4 and multiplier 10, the listener gets 50 and updateValue gets 5.
        if (this.owner.callChangeListener(this.owner.multiplier * value)) {
            this.owner.updateValue(value);
        }
    }
}
