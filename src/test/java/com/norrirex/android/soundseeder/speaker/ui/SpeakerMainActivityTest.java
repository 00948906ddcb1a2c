/*
 * Exercises the main screen as SpeakerLauncher.start builds it: the first-start dialogs and the
 * not-connected state, the player dialog with its search and help buttons, the options menu, the
 * play button over a live stream, the no-WLAN dialog and the offset hint. Each test clicks on the
 * activity and then drains the main looper with idle, so posted work has run before it asserts.
 * Where a real player is needed, the test binds a loopback server or datagram socket at the
 * player's address and plays its side with raw bytes. Teardown stops the app after every test.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.norrirex.android.soundseeder.speaker.R;
import com.norrirex.android.soundseeder.speaker.SpeakerLauncher;
import com.norrirex.android.soundseeder.speaker.SpeakerService;
import com.norrirex.android.soundseeder.speaker.StreamerThread;
import com.norrirex.android.soundseeder.speaker.model.Track;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The main screen's jobs, through the screen as the start builds it. */
@RunWith(RobolectricTestRunner.class)
public class SpeakerMainActivityTest {
	ActivityController<SpeakerMainActivity> controller;
	SpeakerMainActivity activity;
	SpeakerService service;

	@Before
	public void setUp() throws Exception {
		controller = SpeakerLauncher.start();
		activity = controller.get();
		service = SpeakerLauncher.service.get();
	}

	@After
	public void tearDown() {
		SpeakerLauncher.stop(controller);
	}

	/**
	 * Runs everything queued on the main looper, so a click's posted work is done before the next
	 * assertion.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void press(AlertDialog dialog, int button) {
		dialog.getButton(button).performClick();
		idle();
	}

	/**
	 * Builds a player record whose version decides its row in the player dialog: 20 asks for an
	 * update, 40 shows the song title.
	 */
	static Track player(String id, String address, int version) {
		Track track = new Track(id);
		track.setName("Player " + id);
		track.setAddress(address);
		track.setVersion(version);
		track.getInfo().title = "Song " + id;
		return track;
	}

	String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	/**
	 * The resource id the play button's image was made from: ic_media_play when stopped,
	 * ic_media_stop while playing.
	 */
	int shownImage() {
		return shadowOf(((ImageButton) activity.findViewById(R.id.playerstatus)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void startShowsTheNotConnectedScreenAndTheFirstStartDialogs() {
		assertEquals(activity.getString(R.string.selectplayer), text(activity.getWindow().getDecorView(), R.id.playerselecttwspinner));
		assertEquals(activity.getString(R.string.notconnected), text(activity.getWindow().getDecorView(), R.id.songtitle));
		assertEquals(R.drawable.ic_media_play, shownImage());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Not connected", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		List<String> titles = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			titles.add(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()));
		}
		// The first start shows its dialogs in this order: device name, release notes, update
		// info.
		assertEquals(List.of(activity.getString(R.string.devname_title), activity.getString(R.string.release_notes),
				activity.getString(R.string.update_info_title)), titles);
		// the ad stand-in's load succeeds for a user who is not premium
		assertEquals(View.VISIBLE, activity.adView.getVisibility());
	}

	@Test
	public void playerDialogListsPlayersAndATapConnects() {
		// Autoconnect is off, so added devices stay unconnected until the tap.
		PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("autoconnect", false).commit();
		activity.findViewById(R.id.playerselecttwspinner).performClick();
		idle();
		ListView list = activity.playerDialog.getListView();
		// With no players the list still holds one row, saying that none was found.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(activity.getString(R.string.noplayer), text(list.getAdapter().getView(0, null, list), R.id.mainlabel));

		service.addDevice(player("old", "127.0.0.8", 20));
		service.addDevice(player("new", "127.0.0.9", 40));
		idle();
		assertEquals(2, list.getAdapter().getCount());
		// The order of players is not fixed, so the row of "new" is looked up and the other row is
		// taken as "old".
		int newRow = activity.players[0].getTitle().equals("new") ? 0 : 1;
		View row = list.getAdapter().getView(1 - newRow, null, list);
		assertEquals("Player old", text(row, R.id.mainlabel));
		assertEquals(activity.getString(R.string.please_update), text(row, R.id.sublabel));
		assertEquals("Song new", text(list.getAdapter().getView(newRow, null, list), R.id.sublabel));

		shadowOf(list).performItemClick(newRow);
		idle();
		assertEquals("new", service.getCurrentPlayer().getTitle());
		assertEquals("Player new", text(activity.getWindow().getDecorView(), R.id.playerselecttwspinner));
	}

	@Test
	public void searchSendsAHelloAndHelpOpensTheHelpPage() throws Exception {
		activity.showPlayerDialog();
		idle();
		// Binds the search port on the launcher's player address to catch the speaker's hello; the
		// 5 s timeout fails the test if none comes.
		try (DatagramSocket playerSocket = new DatagramSocket(new InetSocketAddress(SpeakerLauncher.PLAYER_ADDRESS, 33323))) {
			playerSocket.setSoTimeout(5000);
			Button search = activity.playerDialog.getButton(AlertDialog.BUTTON_NEUTRAL);
			search.performClick();
			// Search stays disabled while it runs; after 1.5 s of looper time it is enabled again
			// and the dialog is still open.
			assertFalse(search.isEnabled());
			DatagramPacket hello = new DatagramPacket(new byte[64], 64);
			playerSocket.receive(hello);
			// The hello's payload is the service's UUID as text and nothing else.
			assertEquals(service.getUuid(), new String(hello.getData(), 0, hello.getLength()));
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
			assertTrue(search.isEnabled());
			assertTrue(activity.playerDialog.isShowing());
		}
		press(activity.playerDialog, AlertDialog.BUTTON_NEGATIVE);
		// The negative button opens the help page; its intent must carry the same address as the
		// help menu item's.
		Intent help = shadowOf(activity).getNextStartedActivity();
		shadowOf(activity).clickMenuItem(R.id.help);
		assertEquals(shadowOf(activity).getNextStartedActivity().getData(), help.getData());
		assertEquals(Intent.ACTION_VIEW, help.getAction());
	}

	@Test
	public void menuOpensSettingsSharesOffersTheEqualizerAndShutsDown() {
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.share_soundseeder);
		Intent share = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertNotNull(share.getStringExtra(Intent.EXTRA_TEXT));

		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		// Item 9087 is offered only when some activity resolves the audio effect control panel
		// intent, and it starts that panel for a result.
		assertNull(menu.findItem(9087));
		Intent panel = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new android.content.pm.ActivityInfo();
		info.activityInfo.packageName = "effects";
		info.activityInfo.name = "Panel";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(panel, info);
		menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(9087));
		shadowOf(activity).clickMenuItem(9087);
		assertEquals(panel.getAction(), shadowOf(activity).getNextStartedActivityForResult().intent.getAction());

		shadowOf(activity).clickMenuItem(R.id.shutdown_soundseeder);
		idle();
		assertTrue(activity.shutdownDialog.isShowing());
		press(activity.shutdownDialog, AlertDialog.BUTTON_NEGATIVE);
		// The shutdown dialog's negative button stops the service by itself and finishes the
		// screen.
		assertTrue(shadowOf(service).isStoppedBySelf());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Writes one stream packet big-endian through DataOutputStream, in the field order the speaker
	 * reads, ending with a length of 1764 and that many zero bytes; flush sends it at once.
	 */
	static void sendPacket(DataOutputStream out) throws Exception {
		out.writeBoolean(false);
		out.writeInt(44100);
		out.writeInt(0x0C);
		out.writeInt(2);
		// due 300 ms from now on the speaker's clock, at the song's position 5 s
		out.writeLong(System.nanoTime() / 1000000 + 300);
		out.writeLong(5000);
		out.writeInt(1764);
		out.write(new byte[1764]);
		out.flush();
	}

	@Test
	public void playButtonTogglesPlaybackAndSyncRecreatesTheAudioTrack() throws Exception {
		Set<AudioTrack> tracks = new LinkedHashSet<AudioTrack>();
		ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> tracks.add(track);
		ShadowAudioTrack.addAudioDataListener(listener);
		// Backlog 1 on STREAM_PORT at the player's address; the first line the speaker sends on
		// connecting is its UUID.
		try (ServerSocket player = new ServerSocket(StreamerThread.STREAM_PORT, 1, InetAddress.getByName("127.0.0.5"))) {
			service.connectTo(player("p", "127.0.0.5", 40), true, false);
			Socket stream = player.accept();
			assertEquals(service.getUuid(), new BufferedReader(new InputStreamReader(stream.getInputStream())).readLine());
			sendPacket(new DataOutputStream(stream.getOutputStream()));
			SpeakerLauncher.runFor(500);
			assertEquals(R.drawable.ic_media_stop, shownImage());
			// Sync must replace the AudioTrack: the set keeps distinct tracks in write order, so
			// after the second packet it holds two, and element 1 is the new one.
			shadowOf(activity).clickMenuItem(R.id.menu_sync);
			sendPacket(new DataOutputStream(stream.getOutputStream()));
			SpeakerLauncher.runFor(500);
			assertEquals(2, tracks.size());
			// the track's position event, as the platform sends it, shows the played time;
			// a stream of unknown length shows the stream indicator
			SpeakerLauncher.postPosition((AudioTrack) tracks.toArray()[1]);
			idle();
			// 0:05 is the packet's position of 5000 ms.
			assertEquals("0:05", activity.timeTick.getText().toString());
			assertEquals(View.VISIBLE, activity.leftEqualizerIcon.getVisibility());

			// Stop closes the stream, so the player reads end of stream (-1); play opens a new
			// connection, which must come within 5 s.
			activity.findViewById(R.id.playerstatus).performClick();
			idle();
			assertEquals(R.drawable.ic_media_play, shownImage());
			assertEquals(-1, stream.getInputStream().read());
			activity.findViewById(R.id.playerstatus).performClick();
			player.setSoTimeout(5000);
			player.accept().close();
			SpeakerLauncher.runFor(500);
			assertEquals(R.drawable.ic_media_stop, shownImage());
		} finally {
			// ShadowAudioTrack listeners are static, so this one is removed to keep it from seeing
			// other tests' tracks.
			ShadowAudioTrack.removeAudioDataListener(listener);
		}
	}

	@Test
	public void withoutWlanTheDialogShowsAndItsButtonsAct() {
		// An empty WifiInfo leaves no address; pause and resume make the screen check again and
		// show the no-WLAN dialog, whose negative button opens the Wi-Fi settings.
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(ShadowWifiInfo.newInstance());
		controller.pause().resume();
		idle();
		assertTrue(activity.noWlanDialog.isShowing());
		press(activity.noWlanDialog, AlertDialog.BUTTON_NEGATIVE);
		assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		assertFalse(activity.noWlanDialog.isShowing());

		// Search without an address shows it again
		activity.showPlayerDialog();
		idle();
		// The neutral button is search, which without an address brings the no-WLAN dialog back.
		press(activity.playerDialog, AlertDialog.BUTTON_NEUTRAL);
		idle();
		assertTrue(activity.noWlanDialog.isShowing());
		// Neutral opens the wireless settings; positive only closes the dialog and starts nothing.
		press(activity.noWlanDialog, AlertDialog.BUTTON_NEUTRAL);
		assertEquals(Settings.ACTION_WIRELESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
		activity.showNoWlanDialog();
		idle();
		press(activity.noWlanDialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.noWlanDialog.isShowing());
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void offsetInfoShowsAfterConnectingUnlessTickedAway() {
		Track track = player("p", "127.0.0.6", 40);
		service.connectTo(track, true, false);
		idle();
		assertTrue(activity.offsetInfoDialog.isShowing());
		((CheckBox) activity.offsetInfoDialog.findViewById(R.id.skip)).setChecked(true);
		// Ticking skip before OK keeps the hint away on the next connection to the same player.
		press(activity.offsetInfoDialog, AlertDialog.BUTTON_POSITIVE);
		assertFalse(activity.offsetInfoDialog.isShowing());
		service.disconnect(false);
		service.connectTo(track, true, false);
		idle();
		assertFalse(activity.offsetInfoDialog.isShowing());
	}
}
