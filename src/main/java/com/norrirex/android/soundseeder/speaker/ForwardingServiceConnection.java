/*
 * Wraps an optional caller ServiceConnection. On connect, the bound SpeakerService is published in
 * SpeakerControl.service before the caller hears of the connection. On disconnect, the caller
 * hears of it before that shared reference is cleared.
 */
package com.norrirex.android.soundseeder.speaker;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ForwardingServiceConnection implements ServiceConnection {
    
    private final ServiceConnection delegate;

    public ForwardingServiceConnection(final ServiceConnection delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service) {
        // The cast requires a ServiceBinder; any other binder throws here.
        SpeakerControl.service = ((ServiceBinder) service).getService();
        if (delegate != null) {
            delegate.onServiceConnected(className, service);
        }
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
        if (delegate != null) {
            delegate.onServiceDisconnected(className);
        }
        SpeakerControl.service = null;
    }
}
