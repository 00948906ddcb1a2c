/*
 * Binder handed to local clients so they can reach the SpeakerService instance directly.
 */
package com.norrirex.android.soundseeder.speaker;

import android.os.Binder;

public class ServiceBinder extends Binder {

	final SpeakerService service;
	
	public ServiceBinder(SpeakerService service) {
		this.service = service;
	}
	
	public SpeakerService getService() {
		return service;
	}
}
