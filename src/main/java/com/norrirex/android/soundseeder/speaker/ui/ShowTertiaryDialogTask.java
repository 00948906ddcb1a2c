package com.norrirex.android.soundseeder.speaker.ui;

/**
 * Shows playerDialog when run. It must run on the dialog's UI thread.
 */
class ShowTertiaryDialogTask implements Runnable {
	final SpeakerMainActivity activity;

	ShowTertiaryDialogTask(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void run() {
		activity.playerDialog.show();
	}
}
