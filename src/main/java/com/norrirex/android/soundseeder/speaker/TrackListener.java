/*
 * The callback carries no data, so a listener reads the updated list from its source.
 */
package com.norrirex.android.soundseeder.speaker;

/**
 * Told when the service's list of players changes.
 */
public interface TrackListener {
	void onPlayerListUpdated();
}
