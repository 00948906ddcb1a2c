/*
 * Adapts SpeakerService.startPlayback to a Runnable for code that runs Runnables.
 */
package com.norrirex.android.soundseeder.speaker;

class ServiceRunnable implements Runnable {

	final SpeakerService service;
	
	ServiceRunnable(SpeakerService service) {
		this.service = service;
	}

	@Override
	public void run() {
		service.startPlayback();
	}
}
