/*
 * Checks whether the last player is reachable again by trying a TCP connect to its address on port
 * 5353 with a 50 ms timeout. On success it closes the socket and registers the device with the
 * service again. It gives up after four failed attempts, and does nothing when there is no last
 * player.
 */
package com.norrirex.android.soundseeder.speaker;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

class MdnsProbeThread extends Thread {
	final SpeakerService	service;

	MdnsProbeThread(SpeakerService service, String name) {

		super(name);

		this.service = service;
	}

	@Override
	public void run() {
		if (service.lastPlayer != null) {

			int j = 0;
			while (true) {
				// a failed connect closes the socket, so every attempt needs a new one
				Socket sock = new Socket();
				try {
					sock.connect(new InetSocketAddress(service.lastPlayer.getAddress(), 5353), 50);
					// no exception: device reachable again
					sock.close();
					service.addDevice(service.lastPlayer);
					return;
				} catch (IOException e) {
					// retry below
				}

				// After the first three failures j is 0, 1 and 2; after the fourth it is 3, which
				// ends the thread.
				if (j++ == 3) {
					return;
				}
			}

		}
	}
}
