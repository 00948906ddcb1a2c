/*
 * Keeps the owning preference's value label in step with its seek bar, showing the same scaled
 * value that a click would report, plus the suffix when one is set.
 */
package com.norrirex.android.view;

import android.widget.SeekBar;

class ProgressChangeListener implements SeekBar.OnSeekBarChangeListener {
    final SeekBarDialogPreference owner;

    ProgressChangeListener(SeekBarDialogPreference seekBarDialogPreference) {
        this.owner = seekBarDialogPreference;
    }

    /**
     * Only progress changes matter here, so touch start and stop do nothing.
     */
    public void onStopTrackingTouch(SeekBar seek) {
    }

    public void onStartTrackingTouch(SeekBar seek) {
    }

    public void onProgressChanged(SeekBar seek, int progress, boolean fromUser) {
        // For example, minimum 2, progress 3 and multiplier 5 give the text 25.
        String text = String.valueOf((this.owner.minimum + progress) * this.owner.multiplier);
        if (this.owner.suffix != null) {
            text = text.concat(this.owner.suffix.toString());
        }
        this.owner.valueText.setText(text);
    }
}
