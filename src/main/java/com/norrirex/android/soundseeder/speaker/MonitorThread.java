/*
 * Background poller that checks the local IP once a second while the service is not playing. It
 * starts networking when an address appears and stops everything when the address disappears or
 * changes; an interrupt ends it.
 */
package com.norrirex.android.soundseeder.speaker;

class MonitorThread extends Thread {

	final SpeakerService service;
	
	MonitorThread(SpeakerService service, String name) {
		super(name);
		this.service = service;
	}

	@Override
	public void run() {
		String oldAddr = null;
		while (!isInterrupted()) {
 			if (!service.isPlaying()) {
				String newAddr = service.getLocalIp();
				if ((newAddr == null && oldAddr != null) || (newAddr != null && oldAddr != null && !newAddr.equals(oldAddr))) {
					if (oldAddr != null) {
						service.stopAll();
					}
					// Clearing oldAddr lets a changed address restart networking on the next poll.
					oldAddr = null;
				} else if (oldAddr == null && newAddr != null) {
	            	service.startNetworking();
					oldAddr = newAddr;
				}
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}
}
