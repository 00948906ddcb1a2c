package com.norrirex.android.soundseeder.speaker.ui;

/**
 * Shows noWlanDialog when run. It must run on the dialog's UI thread.
 */
class ShowPrimaryDialogTask implements Runnable  {
	final SpeakerMainActivity activity;

	ShowPrimaryDialogTask(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void run() {
		activity.noWlanDialog.show();
	}
}
