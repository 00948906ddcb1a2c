/*
 * Announces this speaker once by sending a single UDP datagram carrying the service uuid to the
 * discovery address on port 33323, after which the thread ends. For a multicast group the packet
 * leaves through the interface that owns interfaceAddress. Any network error is swallowed, and the
 * socket is closed in every case.
 */
package com.norrirex.android.soundseeder.speaker;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;

class DiscoveryAnnouncer extends Thread {
	final SpeakerService	service;
	final String	interfaceAddress;

	DiscoveryAnnouncer(SpeakerService service, String name, String interfaceAddress) {
		super(name);
		this.service = service;
		this.interfaceAddress = interfaceAddress;
	}

	@Override
	public void run() {

		InetAddress mcastaddr;
		MulticastSocket socket = null;

		try {
			socket = new MulticastSocket();
			mcastaddr = InetAddress.getByName(service.getDiscoveryAddress());
			// an interface is only set for a multicast group; a unicast address may belong to none
			if (mcastaddr.isMulticastAddress()) {
				socket.setNetworkInterface(NetworkInterface.getByInetAddress(InetAddress.getByName(interfaceAddress)));
			}
			// A time-to-live of 1 keeps the datagram within the local network segment.
			socket.setTimeToLive(1);
			socket.setSendBufferSize(64);

			byte[] buffer = service.uuid.getBytes();
			DatagramPacket dgram = new DatagramPacket(buffer, buffer.length, mcastaddr, 33323);
			socket.send(dgram);

		} catch (UnknownHostException e) {
		} catch (SocketException e) {
		} catch (IOException e) {
		} finally {
			if (socket != null) {
				socket.close();
			}
		}
	}
}
