/*
 * Drives the speaker's control protocol from fake players over loopback sockets. open binds a
 * client socket to a chosen 127.0.0.x address and connects to the speaker's control port, retrying
 * while the service's listener starts. Requests are newline-separated tag and value lines, and ask
 * reads exactly one reply line, so the last lines of each ask must draw a reply or readLine
 * blocks. The tests cover player listing, command handling, queue clearing, song info for a player
 * that is not current, and playback of packets written to a local server on the stream port.
 */
package com.norrirex.android.soundseeder.speaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.norrirex.android.core.ChannelLayout;
import com.norrirex.android.core.StreamPacket;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerMainActivity;

import java.io.*;
import java.net.*;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowToast;

/** Fake players on the speaker's control port, each from a loopback address of its own. */
@RunWith(RobolectricTestRunner.class)
public class ControlProtocolTest {
	ActivityController<SpeakerMainActivity> app;
	SpeakerService service;
	Socket s;
	PrintStream out;
	BufferedReader in;

	@Before
	public void start() throws Exception {
		app = SpeakerLauncher.start();
		service = SpeakerLauncher.service.get();
	}

	@After
	public void stop() throws IOException {
		s.close();
		SpeakerLauncher.stop(app);
	}

	/** Opens a new control connection from ip, closing the previous one. */
	void open(String ip) throws Exception {
		if (s != null) {
			s.close();
		}
		for (int i = 0;; i++) {
			s = new Socket();
			// Binding first fixes the source address, which is how the speaker tells the players
			// apart.
			s.bind(new InetSocketAddress(ip, 0));
			try {
				s.connect(new InetSocketAddress("127.0.0.2", 42440));
				break;
			} catch (IOException e) {
				s.close();
				// Up to 31 attempts 100 ms apart, about 3 s in all, for the service's listener to
				// come up.
				assertTrue(i < 30);
				Thread.sleep(100);
			}
		}
		out = new PrintStream(s.getOutputStream(), true);
		in = new BufferedReader(new InputStreamReader(s.getInputStream()));
	}

	/** Writes the lines and reads the speaker's next reply. */
	String ask(String... lines) throws IOException {
		out.print(String.join("\n", lines) + "\n");
		return in.readLine();
	}

	/** Registers id_version as a player named "P$ id" from ip; the clock read waits for it. */
	void register(String ip, String idVersion) throws Exception {
		open(ip);
		// The first reply line is read and dropped.
		ask("$idP$", idVersion, "$dn$");
		assertNotNull(ask("P$ " + idVersion.split("_")[0], "$scm$", "$off$"));
	}

	@Test
	public void listsOnePlayerPerAddressNotItselfAndWithoutAutoconnect() throws Exception {
		// With autoconnect off no player becomes current, so the listing can be checked on its
		// own.
		PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("autoconnect", false).commit();
		register("127.0.0.2", "Self_33");
		register("127.0.0.4", "A_33");
		register("127.0.0.4", "B_33");
		register("127.0.0.5", "C_33");
		assertEquals(Set.of("B", "C"), service.getDevices().keySet());
		assertNull(service.getCurrentPlayer());
	}

	@Test
	public void followsTheCommandsOfItsPlayers() throws Exception {
		// Version 32 is treated as incompatible: the player becomes current, but no stream thread
		// starts and a toast names it.
		register("127.0.0.4", "Old_32");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Old", service.getCurrentPlayer().getTitle());
		assertNull(service.streamerThread);
		assertEquals(service.getString(R.string.player_incompatible_toast).replace("$", "P$ Old"), ShadowToast.getTextOfLatestToast());

		// $setv$ sets and $getv$ reads back, so the reply proves the value was applied.
		assertEquals("3", ask("$setv$", "3", "$getv$"));
		assertEquals("2", ask("$setch$", "2", "$getch$"));
		// Channel 2 maps to the Left layout.
		assertEquals(ChannelLayout.Left, service.getSpeakerMode());

		View ad = app.get().findViewById(R.id.adView);
		// $ctm$ with 4 turns premium on and hides the ad, and 5 turns it off again; each is
		// checked after the posted UI work has run.
		ask("$ctm$", "4", "$off$");
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(service.isPremium());
		assertEquals(View.GONE, ad.getVisibility());
		ask("$ctm$", "5", "$off$");
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(service.isPremium());
		assertEquals(View.VISIBLE, ad.getVisibility());

		for (int i = 0; i < 3; i++) {
			// Three packets read from zeroed buffers fill the queue, so a clear can be seen.
			service.enqueuePacket(StreamPacket.read(new DataInputStream(new ByteArrayInputStream(new byte[33]))));
		}
		// a player that is not in the list neither connects nor clears the queue
		open("127.0.0.5");
		assertNotNull(ask("$idP$", "X_33", "$con$", "$diqu$", "$off$"));
		assertEquals(3, service.getQueueSize());
		assertEquals("Old", service.getCurrentPlayer().getTitle());
		// a song sent before the sender named itself changes no player
		open("127.0.0.7");
		// The reply 4 shows the connection still takes commands after the song lines.
		assertEquals("4", ask("$sgid$", "1", "$ttl$", "Title", "$ln$", "1000", "$setv$", "4", "$getv$"));
		open("127.0.0.4");
		// The current player's own $diqu$ does clear the queue.
		ask("$idP$", "Old_32", "$diqu$", "$off$");
		assertEquals(0, service.getQueueSize());
	}

	/** A song sent while no player is current still shows in its player's row, and the connection goes on. */
	@Test
	public void songOfAPlayerThatIsNotCurrentShowsInItsRow() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(service).edit().putBoolean("autoconnect", false).commit();
		register("127.0.0.4", "A_33");
		String title = "Piano Concerto No. 2 in C minor, Op. 18: I. Moderato - II. Adagio sostenuto - III. Allegro scherzando (Live at the Royal Festival Hall, 1962)";
		// The long title and the other song fields come before $getv$, whose reply 5 confirms the
		// connection kept reading past them.
		assertEquals("5", ask("$sgid$", "1", "$art$", "Artist", "$albd$", "1", "$ttl$", title, "$ln$", "1000", "$setv$", "5", "$getv$"));
		// Opening the player picker builds the dialog whose first row belongs to A.
		app.get().findViewById(R.id.playerselecttwspinner).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = ShadowAlertDialog.getLatestAlertDialog().getListView();
		View row = list.getAdapter().getView(0, null, list);
		// The sublabel joins artist and full title with " - ", with no truncation.
		assertEquals("Artist - " + title, ((TextView) row.findViewById(R.id.sublabel)).getText().toString());
	}

	/** Packets for immediate play (timestamp 0) and without a channel layout are each written once, in order, to one track. */
	@Test
	public void playsPacketsWithoutTimestampInOrder() throws Exception {
		ByteArrayOutputStream played = new ByteArrayOutputStream();
		Set<AudioTrack> tracks = new HashSet<AudioTrack>();
		// Collects every byte handed to any AudioTrack and the set of tracks that received them.
		ShadowAudioTrack.addAudioDataListener((t, b, f) -> {
			played.write(b, 0, b.length);
			tracks.add(t);
		});
		ByteArrayOutputStream sent = new ByteArrayOutputStream();
		try (ServerSocket player = new ServerSocket(StreamerThread.STREAM_PORT, 1, InetAddress.getByName("127.0.0.6"))) {
			register("127.0.0.6", "T_33");
			Socket stream = player.accept();
			DataOutputStream d = new DataOutputStream(stream.getOutputStream());
			for (int n = 0; n < 40; n++) {
				byte[] pcm = new byte[1764];
				Arrays.fill(pcm, (byte) n);
				// Fields in StreamPacket.read's order, ending with the length and the PCM bytes;
				// packet n is filled with byte n, so any reordering or repeat changes the played
				// bytes.
				d.writeBoolean(n == 0);
				d.writeInt(44100);
				d.writeInt(0);
				d.writeInt(2);
				d.writeLong(0);
				d.writeLong(0);
				d.writeInt(pcm.length);
				d.write(pcm);
				d.flush();
				sent.write(pcm);
				// The first ten packets are spaced 30 ms apart and the rest are sent back to back.
				if (n < 10) {
					Thread.sleep(30);
				}
			}
			// Waits for all 70560 bytes (40 × 1764), then runs the looper 200 ms more so any extra
			// write would show.
			StreamingTest.await(() -> played.size() >= sent.size());
			SpeakerLauncher.runFor(200);
			assertArrayEquals(sent.toByteArray(), played.toByteArray());
			// A single track means no packet started a new one.
			assertEquals(1, tracks.size());
			stream.close();
		}
	}
}
