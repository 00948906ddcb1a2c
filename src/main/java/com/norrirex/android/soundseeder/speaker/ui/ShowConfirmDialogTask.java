package com.norrirex.android.soundseeder.speaker.ui;

/**
 * Shows shutdownDialog when run. It must run on the dialog's UI thread.
 */
class ShowConfirmDialogTask implements Runnable {
	final SpeakerMainActivity activity;

	ShowConfirmDialogTask(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void run() {
		activity.shutdownDialog.show();
	}
}
