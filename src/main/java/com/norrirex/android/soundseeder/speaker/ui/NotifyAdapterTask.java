/*
 * Runnable that makes the activity's player list adapter redraw its rows, and skips the call while
 * playerAdapter is null.
 */
package com.norrirex.android.soundseeder.speaker.ui;

class NotifyAdapterTask implements Runnable {
	final SpeakerMainActivity activity;

	NotifyAdapterTask(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void run() {
		if (activity.playerAdapter != null) {
			activity.playerAdapter.notifyDataSetChanged();
		}
	}
}
