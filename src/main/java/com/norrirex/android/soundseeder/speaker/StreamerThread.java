/*
 * Holds one TCP connection at a time to the current player's stream port, queues each packet read
 * and blocks reading while the service's queue is full. retryCount is set to 0 on every packet, so
 * only failures in a row count toward the limit. interrupt also closes the socket, which wakes a
 * connect or read that interruption alone would not. sendCommand may be called from any thread and
 * reads the volatile out field once.
 */
package com.norrirex.android.soundseeder.speaker;

import com.norrirex.android.core.StreamPacket;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * Receiving side of the current player's audio stream. It connects to the player's stream port,
 * names itself with the speaker's uuid and queues every packet for the playback thread. Commands
 * for the player go back on the same connection.
 */
public class StreamerThread extends Thread {

	public static final int STREAM_PORT = 42441;

	final SpeakerService service;
	private volatile Socket socket;
	private volatile PrintStream out;
	private volatile boolean active = false;

	StreamerThread(SpeakerService service) {
		super("StreamerThread");
		this.service = service;
	}

	@Override
	public void run() {
		// Read once, so every reconnect goes to the player that was current when the thread
		// started.
		final String address = service.getCurrentPlayer().getAddress();
		while (!isInterrupted()) {
			try {
				socket = new Socket();
				socket.connect(new InetSocketAddress(address, STREAM_PORT), 3000);
				out = new PrintStream(socket.getOutputStream(), true, "UTF-8");
				out.print(service.uuid + "\n");
				final DataInputStream input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				active = true;
				while (!isInterrupted()) {
					final StreamPacket packet = StreamPacket.read(input);
					service.retryCount = 0;
					// the queue bound holds reading back until playback catches up
					while (service.getQueueSize() >= service.maxQueueSize) {
						// Polls every 5 ms; an interrupt during the sleep throws
						// InterruptedException and leaves the outer loop.
						Thread.sleep(5);
					}
					service.enqueuePacket(packet);
				}
			} catch (IOException e) {
			} catch (InterruptedException e) {
				break;
			} finally {
				active = false;
				out = null;
				closeSocket();
			}
			// the stream ended or the player was not reached: reconnect at most 3 times in a row
			if (isInterrupted() || service.retryCount++ >= 3) {
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				break;
			}
		}
	}

	public boolean isActive() {
		return active;
	}

	/**
	 * Writes the command's line and the value's line to the player. Dropped while not connected.
	 */
	public void sendCommand(String cmd, String value) {
		final PrintStream stream = out;
		if (stream != null) {
			stream.print(cmd + "\n" + value + "\n");
		}
	}

	@Override
	public void interrupt() {
		super.interrupt();
		closeSocket();
	}

	private void closeSocket() {
		final Socket s = socket;
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
			}
		}
	}
}
