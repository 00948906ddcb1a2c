/*
 * Dialog button handler for the device-name dialog. When the button is pressed, it reads the text
 * typed into the given EditText and passes it to SpeakerControl.setDeviceName as the new name.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.content.DialogInterface;
import android.widget.EditText;

import com.norrirex.android.soundseeder.speaker.SpeakerControl;

class DeviceNameClickListener implements DialogInterface.OnClickListener {

	private final SpeakerMainActivity activity;
	private final EditText nameField;

	DeviceNameClickListener(SpeakerMainActivity activity,
			EditText nameField) {
		this.activity = activity;
		this.nameField = nameField;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// Leading and trailing whitespace is trimmed before the entered name reaches setDeviceName.
		SpeakerControl.setDeviceName(this.nameField.getText()
				.toString().trim());
	}
}
