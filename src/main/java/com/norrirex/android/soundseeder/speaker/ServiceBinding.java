/*
 * Handle returned by SpeakerControl.bindService; its context is the key unbindService uses to find
 * the stored connection.
 */
package com.norrirex.android.soundseeder.speaker;

import android.content.ContextWrapper;

public final class ServiceBinding {
    public ContextWrapper context;

    public ServiceBinding(final ContextWrapper context) {
        this.context = context;
    }

}
