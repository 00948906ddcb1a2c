package com.norrirex.android.soundseeder.speaker.ui;

import android.os.Handler;
import android.view.View;
import android.widget.Button;

import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class PlayButtonClickListener implements View.OnClickListener {
	final SpeakerMainActivity activity;
	final Button button;

	PlayButtonClickListener(SpeakerMainActivity pActivity, Button pButton) {
		this.activity = pActivity;
		this.button = pButton;
	}

	@Override
	public void onClick(View v) {
		// Without a local address, report that instead of searching.
		if (SpeakerControl.getIpAddress() == null) {
			activity.showNoWlanDialog();
		}
		else {
			// The button stays disabled for 1500 ms after a search, so quick repeated taps send
			// only one hello.
			new Handler().postDelayed(new ReEnableButtonTask(this), 1500);

			this.button.setEnabled(false);
			SpeakerControl.sendHello();
		}
	}
}
