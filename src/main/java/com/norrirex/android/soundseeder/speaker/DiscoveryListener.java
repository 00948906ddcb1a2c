/*
 * Answers discovery probes. It binds UDP port 33324, joins the discovery multicast group on the
 * interface of the local IP when the address is a group, and replies to every received datagram
 * with the service uuid, sent to the sender's address on port 33323. The loop runs until the
 * thread is interrupted; interrupt closes the socket first, so a blocked receive fails at once and
 * the loop then sees the flag.
 */
package com.norrirex.android.soundseeder.speaker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;

class DiscoveryListener extends Thread {
	final SpeakerService	service;
	MulticastSocket socket;

	DiscoveryListener(SpeakerService service, String name) {
		super(name);

		this.service = service;
	}

	@Override
	public void interrupt() {
		if (socket != null) {
			socket.close();
		}
		super.interrupt();
	}

	@Override
	public void run() {
		try {
			socket = new MulticastSocket(33324);
			socket.setReceiveBufferSize(64);

			String localIp = service.getLocalIp();

			// with a unicast address the bound port alone answers probes
			InetAddress group = InetAddress.getByName(service.getDiscoveryAddress());
			if (group.isMulticastAddress()) {
				socket.joinGroup(new InetSocketAddress(group, 33324),
						NetworkInterface.getByInetAddress(Inet4Address.getByName(localIp)));
			}

			// The 15 second timeout wakes receive regularly, so the interrupt flag is rechecked
			// even when no probe arrives.
			socket.setSoTimeout(15000);

			DatagramPacket inputPacket = new DatagramPacket(new byte[16], 16);

			while (!isInterrupted()) {
				try {

					socket.receive(inputPacket);

					if (inputPacket.getData() != null) {
						// answer the sender with our uuid
						byte[] reply = service.uuid.getBytes();
						// The reply goes to port 33323, not to the port the probe came from.
						inputPacket = new DatagramPacket(reply, reply.length, inputPacket.getAddress(), 33323);
						socket.send(inputPacket);
					}
				} catch (SocketTimeoutException e) {
					// timeout
				} catch (IOException e) {
				}
			}
		} catch (IOException e) {
		}
	}

}
