/*
 * Drives the settings screen through Robolectric: every test starts the app, opens settings from
 * the main screen's menu, clicks preferences by key and checks their summaries, the dialogs they
 * open and the values that reach SpeakerControl.service or the default shared preferences. click
 * and pick drain the main looper after acting, so posted dialog work has run before any assertion.
 * One test also plays the player's side over a loopback socket and reads the commands the speaker
 * sends. Teardown stops the app and closes that socket when a test opened one.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.DialogPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.SeekBar;
import com.norrirex.android.core.ChannelLayout;
import com.norrirex.android.soundseeder.resource.ViewIds;
import com.norrirex.android.soundseeder.speaker.*;
import com.norrirex.android.soundseeder.speaker.model.Track;
import java.io.*;
import java.net.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
	ActivityController<SpeakerMainActivity> main;
	ActivityController<SettingsActivity> c;
	SettingsActivity s;
	/**
	 * The server socket that plays the player's side; set only by the test that connects, and
	 * closed in stop.
	 */
	ServerSocket player;

	@Before
	public void start() throws Exception {
		main = SpeakerLauncher.start();
	}

	@After
	public void stop() throws Exception {
		SpeakerLauncher.stop(main);
		if (player != null) player.close();
	}

	/** Opens the screen from the main screen's Settings menu; the main screen pauses, as Android pauses it. */
	void open() {
		main.get().onOptionsItemSelected(new RoboMenuItem(R.id.menu_settings));
		main.pause();
		// The intent the menu started is taken off the main activity's queue, so each open needs
		// its own menu selection; setup runs the settings screen up to resumed.
		c = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
		s = c.get();
	}

	Preference p(String key) {
		return s.findPreference(key);
	}

	Dialog click(String key) {
		p(key).performClick(s.getPreferenceScreen());
		shadowOf(Looper.getMainLooper()).idle();
		// A DialogPreference keeps its own dialog; other preferences show an AlertDialog
		// themselves, so the latest shown one is taken.
		return p(key) instanceof DialogPreference ? ((DialogPreference) p(key)).getDialog() : ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Picks the list entry in the preference's dialog, as a user would. */
	void pick(String key, int index) {
		shadowOf((AlertDialog) click(key)).clickOnItem(index);
		shadowOf(Looper.getMainLooper()).idle();
	}

	void assertDialog(Dialog d, int title, String asset) {
		assertTrue(d.isShowing());
		assertEquals(s.getString(title), shadowOf((AlertDialog) d).getTitle().toString());
		if (asset != null) {
			// The dialog's content view is a WebView, and the page it last loaded must be the
			// named asset.
			WebView w = (WebView) shadowOf((AlertDialog) d).getView();
			assertEquals("file:///android_asset/" + asset, shadowOf(w).getLastLoadedUrl());
		}
	}

	@Test
	public void ipAddressShowsAddressOrOffline() {
		open();
		assertEquals("127.0.0.2", p("ipaddress").getSummary());
		// An empty WifiInfo carries no address; pausing and resuming makes the screen read it
		// again and show the offline text.
		shadowOf((WifiManager) s.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		c.pause().resume();
		assertEquals(s.getString(R.string.pref_ip_offline), p("ipaddress").getSummary());
	}

	@Test
	public void versionShowsNameAndOpensReleaseNotes() {
		open();
		assertEquals("1.0", p("version").getSummary());
		assertDialog(click("version"), R.string.release_notes, "release_notes.html");
	}

	@Test
	public void licensesOpensLicensesAsset() {
		open();
		assertDialog(click("licenses"), R.string.settings_licenses, "licenses_spk.html");
	}

	@Test
	public void copyrightOpensNoticeAndOkCloses() {
		open();
		AlertDialog d = (AlertDialog) click("copyright");
		assertDialog(d, R.string.copyright_title, null);
		assertEquals(s.getString(R.string.copyright_notice), shadowOf(d).getMessage().toString());
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(d.isShowing());
	}

	@Test
	public void deviceNameReachesService() {
		open();
		AlertDialog d = (AlertDialog) click("DevName");
		((EditTextPreference) p("DevName")).getEditText().setText("Kitchen");
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Kitchen", SpeakerControl.service.getDeviceName());
		assertEquals("Kitchen", p("DevName").getSummary());
	}

	@Test
	public void speakerModeAndBufferSizeReachService() {
		open();
		assertEquals(s.getString(R.string.pref_speaker_mode_mono), p("speaker_mode_list").getSummary());
		// List index 2 is the left speaker and matches ChannelLayout.values()[2], so the entries
		// follow the enum's order.
		pick("speaker_mode_list", 2);
		assertEquals(s.getString(R.string.pref_speaker_mode_left), p("speaker_mode_list").getSummary());
		assertEquals(ChannelLayout.values()[2], SpeakerControl.service.getSpeakerMode());
		pick("buffer_size", 4);
		// Index 4 gives 512 * 256 = 131072 as the service's buffer size.
		assertEquals(512 * 256, SpeakerControl.service.getBufferSize());
	}

	@Test
	public void keepAliveSwitchesWakeLock() {
		open();
		PowerManager.WakeLock old = ShadowPowerManager.getLatestWakeLock();
		// Each click toggles keep-alive: the first holds a dim-screen lock, the second a partial
		// lock, and the lock held before is released each time. The flags are read by reflection,
		// since WakeLock does not expose them.
		for (int flags : new int[] { PowerManager.SCREEN_DIM_WAKE_LOCK, PowerManager.PARTIAL_WAKE_LOCK }) {
			click("keepalive");
			PowerManager.WakeLock w = ShadowPowerManager.getLatestWakeLock();
			assertTrue(w.isHeld());
			assertFalse(old != null && old.isHeld());
			old = w;
			assertEquals(flags, (int) ReflectionHelpers.getField(w, "mFlags"));
		}
	}

	@Test
	public void autoconnectAndAutoSyncStoredForService() {
		open();
		click("autoconnect");
		pick("autosyncmode", 3);
		Track t = new Track("Other");
		t.setAddress("127.0.0.6");
		// Adding a device after the clicks leaves the service with no current player, and the sync
		// mode is stored as the string "3".
		SpeakerControl.service.addDevice(t);
		assertNull(SpeakerControl.service.getCurrentPlayer());
		assertEquals("3", PreferenceManager.getDefaultSharedPreferences(s).getString("autosyncmode", null));
	}

	/** Offset off while not playing; while playing, offset, speaker mode and buffer size reach the player. */
	@Test
	public void whilePlayingOffsetModeAndBufferReachPlayer() throws Exception {
		open();
		assertFalse(p("speaker_offset").isEnabled());
		assertEquals(s.getString(R.string.notconnected), p("speaker_offset").getSummary());
		// The speaker connects to STREAM_PORT on the player's address; the 3 s timeouts make a
		// missing connection or line fail instead of hang.
		player = new ServerSocket(StreamerThread.STREAM_PORT, 5, InetAddress.getByName("127.0.0.5"));
		player.setSoTimeout(3000);
		Track t = new Track("Fake");
		t.setAddress("127.0.0.5");
		t.setVersion(50);
		SpeakerControl.service.connectTo(t, true, false);
		Socket so = player.accept();
		so.setSoTimeout(3000);
		BufferedReader in = new BufferedReader(new InputStreamReader(so.getInputStream()));
		// Discards the first line the speaker sends on connecting.
		in.readLine();
		SpeakerLauncher.runFor(200);
		// back to the main screen, and into Settings again
		c.pause();
		main.resume();
		// The offset preference is enabled only on a settings screen opened after the connection.
		open();
		assertTrue(p("speaker_offset").isEnabled());
		Dialog d = click("speaker_offset");
		((SeekBar) d.findViewById(ViewIds.seek_bar)).setProgress(1250);
		d.findViewById(ViewIds.seek_bar_apply).performClick();
		assertEquals("250ms", p("speaker_offset").getSummary());
		// Each command reaches the player as two lines, its name and then its value.
		assertEquals("$Poffm$ 250", in.readLine() + " " + in.readLine());
		pick("speaker_mode_list", 1);
		assertEquals("$Psetch$ 1", in.readLine() + " " + in.readLine());
		// buffer size restarts the stream: the player sees a new connection
		pick("buffer_size", 0);
		SpeakerLauncher.runFor(700);
		// The reconnection must be accepted within the 3 s timeout, or the test fails.
		player.accept().close();
	}
}
