/*
 * Sets up and drives the whole app under Robolectric for the other tests, and for a timed manual
 * session through its own run test. start fakes Wi-Fi on a loopback address, points discovery at
 * the player address, creates and starts the service, registers its binder for bindService and
 * builds the main activity; stop tears both down. runFor alternates looper idling with real
 * sleeps, so that background threads and posted work interleave as they would on a device. run
 * prints each change in the screen texts and in the audio byte count.
 */
package com.norrirex.android.soundseeder.speaker;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.norrirex.android.soundseeder.speaker.ui.SpeakerMainActivity;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * The start: runs the app in Robolectric, its host here, and does the host's part as Android
 * would: a Wi-Fi address on loopback, the discovery setting pointed at loopback, the service
 * created and its binder handed to bindService, unbinding without a disconnect, and the playing
 * track's position events. Not a test (surefire runs it only when named):
 * mvn -q test -Dtest=SpeakerLauncher -Dspeaker.seconds=N
 */
@RunWith(RobolectricTestRunner.class)
public class SpeakerLauncher {
	/**
	 * Can be overridden with -Dspeaker.address and -Dspeaker.player; the defaults are loopback
	 * addresses.
	 */
	public static final String SPEAKER_ADDRESS = System.getProperty("speaker.address", "127.0.0.2");
	public static final String PLAYER_ADDRESS = System.getProperty("speaker.player", "127.0.0.3");
	/**
	 * Static, so tests reach the service built by the latest start.
	 */
	public static ServiceController<SpeakerService> service;

	/** Builds the service and the main screen through onResume, then runs what they posted. */
	public static ActivityController<SpeakerMainActivity> start() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Android calls onServiceDisconnected only when the service's process is lost, not on unbind
		shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
		WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
		shadowOf(wifiInfo).setInetAddress(InetAddress.getByName(SPEAKER_ADDRESS));
		shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("discovery_address", PLAYER_ADDRESS).commit();
		// startCommand(0, 0) passes zero flags and a zero start id, like a plain startService.
		service = Robolectric.buildService(SpeakerService.class).create().startCommand(0, 0);
		// Without this, the activity's bindService would have no service to connect to.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SpeakerService.class),
				new ComponentName(app, SpeakerService.class), service.get().onBind(null));
		// setup runs create, start, post-create, resume and visible in order.
		ActivityController<SpeakerMainActivity> controller = Robolectric.buildActivity(SpeakerMainActivity.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** Ends the screen and the service, as leaving the app would. */
	public static void stop(ActivityController<SpeakerMainActivity> controller) {
		// The activity goes first, so it unbinds before the service is destroyed.
		controller.pause().stop().destroy();
		service.destroy();
	}

	/** Runs the main looper for the given real time, as the device's main thread would. */
	public static void runFor(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		do {
			// Each round runs 50 ms of posted work, then sleeps 50 ms of real time; a 200 ms call
			// runs about 4 rounds and always at least one.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(50);
		} while (System.currentTimeMillis() < end);
	}

	/** Posts the track's new-position event to its listener, as Android's native layer does while it plays. */
	public static void postPosition(AudioTrack track) {
		// Calls AudioTrack's private static hook with a weak reference to the track, since
		// Robolectric has no native layer to do it.
		ReflectionHelpers.callStaticMethod(AudioTrack.class, "postEventFromNative",
				ClassParameter.from(Object.class, new WeakReference<AudioTrack>(track)),
				ClassParameter.from(int.class, 4 /* NATIVE_EVENT_NEW_POS */), ClassParameter.from(int.class, 0),
				ClassParameter.from(int.class, 0), ClassParameter.from(Object.class, null));
	}

	/** The main screen's texts and the open dialog's title. */
	public static String screen(SpeakerMainActivity activity) {
		StringBuilder sb = new StringBuilder();
		for (int id : new int[] { R.id.playerselecttwspinner, R.id.songtitle, R.id.artist, R.id.length, R.id.timetick }) {
			sb.append(((TextView) activity.findViewById(id)).getText()).append(" | ");
		}
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Shows "-" when no alert dialog is showing.
		return sb.append("dialog: ").append(dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "-").toString();
	}

	@Test
	public void run() throws Exception {
		AtomicLong bytes = new AtomicLong();
		AtomicReference<AudioTrack> playing = new AtomicReference<AudioTrack>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			bytes.addAndGet(data.length);
			playing.set(track);
		});
		SpeakerMainActivity activity = start().get();
		// The length comes from -Dspeaker.seconds, 30 by default.
		long end = System.currentTimeMillis() + 1000L * Integer.getInteger("speaker.seconds", 30);
		String shown = null;
		long written = -1;
		while (System.currentTimeMillis() < end) {
			runFor(250);
			// the app asks for a position event every sample rate / 4 frames: each 250 ms
			AudioTrack track = playing.get();
			// Only while the track is playing, since a playing track is the only one that would
			// report positions.
			if (track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
				postPosition(track);
			}
			// Printed only on a change, so the log shows transitions.
			if (!screen(activity).equals(shown)) {
				System.out.println(shown = screen(activity));
			}
			if (bytes.get() != written) {
				System.out.println("audio bytes written: " + (written = bytes.get()));
			}
		}
	}
}
