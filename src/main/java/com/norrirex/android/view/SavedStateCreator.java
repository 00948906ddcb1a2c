/*
 * Rebuilds SeekBarDialogPreference.SavedState objects from a Parcel for the Parcelable framework,
 * with the raw Creator methods forwarding to typed helpers.
 */
package com.norrirex.android.view;

import android.os.Parcel;
import android.os.Parcelable;

final class SavedStateCreator implements Parcelable.Creator {
    SavedStateCreator() {
    }

    public SeekBarDialogPreference.SavedState parseSavedState(Parcel in) {
        return new SeekBarDialogPreference.SavedState(in);
    }

    public SeekBarDialogPreference.SavedState[] createSavedStateArray(int size) {
        return new SeekBarDialogPreference.SavedState[size];
    }

    /**
     * The raw interface returns Object, so this call goes through the typed parser, and newArray
     * likewise goes through the typed array helper.
     */
    public Object createFromParcel(Parcel parcel) {
        return parseSavedState(parcel);
    }

    public Object[] newArray(int size) {
        return createSavedStateArray(size);
    }
}
