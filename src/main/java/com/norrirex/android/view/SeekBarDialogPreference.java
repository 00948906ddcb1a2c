/*
 * A DialogPreference whose stored int ranges from minimum to maximum, while the SeekBar itself
 * runs from 0 to maximum minus minimum, so each conversion adds or subtracts minimum.
 * onSetInitialValue loads value, and onBindDialogView builds the bar and its texts from it each
 * time the dialog opens. updateValue and callChangeListener are package-visible for the listeners
 * of the apply button. The progress of an open dialog survives re-creation through SavedState, and
 * it is applied only after the super call has rebuilt the dialog.
 */
package com.norrirex.android.view;

import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import com.norrirex.android.soundseeder.resource.LayoutIds;
import com.norrirex.android.soundseeder.resource.StyleableIds;
import com.norrirex.android.soundseeder.resource.ViewIds;

/**
 * Dialog with a seek bar from min to android:max; its apply button stores the chosen value as an
 * int without closing the dialog.
 */
public class SeekBarDialogPreference extends DialogPreference {
    int minimum;
    int maximum;
    int multiplier;
    /**
     * The stored value in preference units, not in bar progress.
     */
    int value;
    CharSequence suffix;
    CharSequence applyButtonText;
    SeekBar seekBar;
    TextView valueText;

    public SeekBarDialogPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, StyleableIds.SeekBarDialogPreference);
        // Defaults are max 100, min 0 and steps 1, so with nothing set the bar runs from 0 to 100.
        maximum = a.getInt(StyleableIds.SeekBarDialogPreference_android_max, 100);
        minimum = a.getInt(StyleableIds.SeekBarDialogPreference_min, 0);
        multiplier = a.getInt(StyleableIds.SeekBarDialogPreference_steps, 1);
        suffix = a.getText(StyleableIds.SeekBarDialogPreference_progressTextSuffix);
        applyButtonText = a.getText(StyleableIds.SeekBarDialogPreference_applyButtonText);
        // The TypedArray goes back to its pool here, so every attribute must be read before this
        // line.
        a.recycle();
        setDialogLayoutResource(LayoutIds.preference_seek_bar_dialog);
        // The apply button stores; the remaining button only closes.
        setPositiveButtonText(null);
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        ((TextView) view.findViewById(ViewIds.text_dialog_message)).setText(getDialogMessage());
        valueText = (TextView) view.findViewById(ViewIds.text_progress);
        seekBar = (SeekBar) view.findViewById(ViewIds.seek_bar);
        // Example: with min 10 and max 50 the bar runs from 0 to 40, and a value of 25 sits at
        // progress 15.
        seekBar.setMax(maximum - minimum);
        ProgressChangeListener listener = new ProgressChangeListener(this);
        seekBar.setOnSeekBarChangeListener(listener);
        seekBar.setProgress(value - minimum);
        // setProgress reports only a change; the text is set here for the unchanged case.
        listener.onProgressChanged(seekBar, seekBar.getProgress(), false);
        Button apply = (Button) view.findViewById(ViewIds.seek_bar_apply);
        apply.setText(applyButtonText);
        apply.setOnClickListener(new PreferenceClickListener(this));
    }

    // Redeclared so PreferenceClickListener, in this package, may call it.
    @Override
    protected boolean callChangeListener(Object newValue) {
        return super.callChangeListener(newValue);
    }

    /**
     * Sets the field and persists it; change listeners are not told here, so a caller that wants
     * them calls callChangeListener first.
     */
    void updateValue(int v) {
        value = v;
        persistInt(v);
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Read when the XML gives a default value; 0 if that attribute is missing.
        return a.getInt(index, 0);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        if (restorePersistedValue) {
            // The current field, 0 before anything is set, is the fallback when nothing is stored.
            value = getPersistedInt(value);
        } else {
            // Persists the XML default at once, so later starts restore it.
            updateValue((Integer) defaultValue);
        }
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        Dialog dialog = getDialog();
        // Only an open dialog has progress worth keeping.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }
        SavedState state = new SavedState(superState);
        // seekBar comes from the open dialog's last bind, so it is set here.
        state.progress = seekBar.getProgress();
        return state;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (!(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }
        SavedState myState = (SavedState) state;
        // The super call shows the dialog again, which binds a new seek bar.
        super.onRestoreInstanceState(myState.getSuperState());
        // Progress, not value: the rebuilt bar shows the unsaved position, which the apply button
        // has not stored.
        seekBar.setProgress(myState.progress);
    }

    /**
     * The seek bar's progress while the dialog is open.
     */
    public static class SavedState extends Preference.BaseSavedState {
        /**
         * Parcelable requires this static CREATOR to read the state back.
         */
        public static final Parcelable.Creator CREATOR = new SavedStateCreator();
        int progress;

        /**
         * Reads in the same order writeToParcel writes: the super state first, then progress.
         */
        public SavedState(Parcel source) {
            super(source);
            progress = source.readInt();
        }

        SavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeInt(progress);
        }
    }
}
