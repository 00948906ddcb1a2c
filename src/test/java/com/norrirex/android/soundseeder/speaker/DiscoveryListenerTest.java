/*
 * A plain JUnit test without Robolectric: a DiscoveryListener built with a null first argument is
 * interrupted before it runs, and it must end up flagged as interrupted rather than throw.
 */
package com.norrirex.android.soundseeder.speaker;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DiscoveryListenerTest {

	/** Stopping the service right after the start can interrupt the listener before it has its socket. */
	@Test
	public void interruptBeforeTheSocketStopsTheListener() {
		DiscoveryListener listener = new DiscoveryListener(null, "HelloListener");
		listener.interrupt();
		assertTrue(listener.isInterrupted());
	}
}
