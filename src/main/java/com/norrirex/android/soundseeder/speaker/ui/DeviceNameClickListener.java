package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class DeviceNameClickListener implements DialogInterface.OnClickListener {

	private final SpeakerMainActivity activity;
	private final EditText t;

	DeviceNameClickListener(SpeakerMainActivity activity,
			EditText t) {
		this.activity = activity;
		this.t = t;
	}

	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		// Leading and trailing whitespace is trimmed before the entered name reaches setMode.
		SpeakerControl.setDeviceName(this.t.getText()
				.toString().trim());
	}
}
