/*
 * Runnable that reuses the activity's shared toast, setting the stored text and duration on it
 * before each show rather than creating a new toast.
 */
package com.norrirex.android.soundseeder.speaker.ui;

class ShowToastTask implements Runnable {
	final SpeakerMainActivity activity;
    final int duration;
    final String text;

    ShowToastTask(SpeakerMainActivity pActivity, String pText, int pDuration) {
    	this.activity = pActivity;
        this.text = pText;
        this.duration = pDuration;
    }

    @Override
    public void run() {
    	activity.toast.setText(text);
    	activity.toast.setDuration(duration);
    	activity.toast.show();
    }
}
