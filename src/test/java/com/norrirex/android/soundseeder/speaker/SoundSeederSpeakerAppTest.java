/*
 * Checks ACRA's crash reporting under Robolectric. A silent exception is reported, every ACRA send
 * thread is joined, and because sending fails, the app's files must then hold exactly one
 * .stacktrace file.
 */
package com.norrirex.android.soundseeder.speaker;

import static org.junit.Assert.*;

import android.app.Application;

import java.util.Arrays;

import org.acra.ACRA;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SoundSeederSpeakerAppTest {

	/** A report that cannot be sent stays in the app's files, and its sender fails quietly. */
	@Test
	public void crashReportIsKeptWhenItsServerCannotBeReached() throws Exception {
		// ACRA keeps the application of its first init, as it would in the app's one process
		Application app = ReflectionHelpers.callStaticMethod(ACRA.class, "getApplication");
		ACRA.getErrorReporter().handleSilentException(new IllegalStateException("report me"));
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Matched by class name; each join waits at most 20 s.
			if (t.getClass().getName().equals("org.acra.SendWorker")) {
				t.join(20000);
			}
		}
		// the one report, and no second one from its sender
		assertEquals(Arrays.toString(app.fileList()), 1, Arrays.stream(app.fileList()).filter(f -> f.endsWith(".stacktrace")).count());
	}
}
