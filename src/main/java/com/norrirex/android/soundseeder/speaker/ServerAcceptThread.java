/*
 * Accepts control connections on the given server socket and runs each on a ControlHandler taken
 * from the service. A fixed pool of two threads runs the handlers, so at most two connections are
 * served at a time and later ones wait in the pool's queue. interrupt closes the server socket so
 * a blocked accept fails and the loop sees the flag, after which the pool is shut down.
 */
package com.norrirex.android.soundseeder.speaker;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class ServerAcceptThread extends Thread {
	final ServerSocket serverSocket;
	final SpeakerService service;

	ServerAcceptThread(SpeakerService service, String name, ServerSocket serverSocket) {

		super(name);

		this.service = service;
		this.serverSocket = serverSocket;
	}

	@Override
	public void interrupt() {
		try {
			serverSocket.close();
		} catch (IOException e1) {
		}
		super.interrupt();
	}

	@Override
	public void run() {

		Socket request;
		ControlHandler workerRunnable;

		ExecutorService threadPool = Executors.newFixedThreadPool(2);

		while (!isInterrupted()) {
			try {
				// get connection from client
				request = serverSocket.accept();

				workerRunnable = service.obtainHandler();

				if (workerRunnable != null) {
					workerRunnable.attach(request, service);

					// passing request to a thread from threadpool
					threadPool.execute(workerRunnable);
				}
			} catch (IOException ex) {
			}
		}

		threadPool.shutdownNow();

	}
}
