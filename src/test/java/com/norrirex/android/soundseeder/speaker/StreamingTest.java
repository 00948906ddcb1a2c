package com.norrirex.android.soundseeder.speaker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.norrirex.android.core.ChannelLayout;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerMainActivity;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.util.Arrays;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

/** The speaker and the stand-in player side by side on loopback. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {
	/**
	 * Fully opaque, so it survives the PNG round trip unchanged: the RGB image drops alpha, and
	 * the decoded bitmap reads it back as opaque.
	 */
	static final int RED = 0xffe01020;
	/**
	 * 11025 samples of 16-bit mono at 11025 Hz make exactly one second, which the screen shows as
	 * 0:01.
	 */
	byte[] pcm = new byte[22050];
	ByteArrayOutputStream played = new ByteArrayOutputStream();
	volatile Thread playing;
	StringBuffer out = new StringBuffer();
	Process player;
	ActivityController<SpeakerMainActivity> app;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Writes a 1 s WAV of 16-bit mono PCM and a PNG, and starts the stand-in player with them. */
	@Before
	public void startPlayer() throws Exception {
		Path dir = tmp.getRoot().toPath();
		new Random(7).nextBytes(pcm);
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(wav);
		d.writeBytes("RIFF");
		// DataOutputStream writes big-endian and WAV fields are little-endian, hence reverseBytes.
		// The 36 counts the header bytes after this field up to the samples: WAVE, the fmt id, its
		// size and its 16 bytes, then the data id and size.
		d.writeInt(Integer.reverseBytes(36 + pcm.length));
		d.writeBytes("WAVEfmt ");
		// The 16-byte fmt chunk after its size of 16; each packed int holds two little-endian
		// shorts. 0x10001 is PCM format 1 with one channel, then 11025 Hz and 22050 bytes per
		// second, and 0x100002 is block align 2 with 16 bits.
		for (int v : new int[] { 16, 0x10001, 11025, 22050, 0x100002 }) {
			d.writeInt(Integer.reverseBytes(v));
		}
		d.writeBytes("data");
		d.writeInt(Integer.reverseBytes(pcm.length));
		d.write(pcm);
		Files.write(dir.resolve("Tune.wav"), wav.toByteArray());
		BufferedImage png = new BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB);
		png.setRGB(0, 0, 2, 2, new int[] { RED, RED, RED, RED }, 0, 2);
		ImageIO.write(png, "png", dir.resolve("c.png").toFile());
		// The player is launched as a single-file source program with its bind address and the two
		// files; stderr is merged so one reader sees all its output.
		player = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/player/StandInPlayer.java",
				"127.0.0.3", dir + "/Tune.wav", dir + "/c.png").redirectErrorStream(true).start();
		// the app's crash reporter ends the JVM on any uncaught exception, so the reader keeps its own
		new Thread(() -> {
			// When the player is destroyed its pipe closes and lines() throws
			// UncheckedIOException, which ends this reader quietly.
			try {
				new BufferedReader(new InputStreamReader(player.getInputStream())).lines().forEach(l -> out.append(l).append('\n'));
			} catch (UncheckedIOException e) {
			}
		}).start();
		// The app is only started by a test after the player reports that it is waiting.
		await(() -> out.indexOf("waiting") >= 0);
		ShadowAudioTrack.addAudioDataListener((t, b, f) -> {
			played.write(b, 0, b.length);
			// Kept so the test can join the playback thread after the service stops.
			playing = Thread.currentThread();
		});
	}

	@After
	public void stop() {
		SpeakerLauncher.stop(app);
		player.destroy();
	}

	/**
	 * Checks up to 100 times, letting the app run 100 ms between checks, so about 10 s pass before
	 * the final assertion fails the test.
	 */
	static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			SpeakerLauncher.runFor(100);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Connects by itself, shows the song, plays its PCM, stops, plays again, and finds the player after a restart. */
	@Test
	public void playsTheStreamAndFindsThePlayerAgain() throws Exception {
		app = SpeakerLauncher.start();
		SpeakerMainActivity a = app.get();
		await(() -> played.size() >= pcm.length);
		// The screen text is the failure message; 0:01 is the length of the one-second tune.
		assertTrue(SpeakerLauncher.screen(a), SpeakerLauncher.screen(a).startsWith("Stand-in player | Tune | Stand-in | 0:01 | "));
		assertArrayEquals(pcm, played.toByteArray());

		SpeakerControl.setSpeakerMode(ChannelLayout.Stereo, true);
		// The mode change must reach the player, which logs each command it receives with its
		// value.
		await(() -> out.indexOf("received $Psetch$ 1") >= 0);

		// The first click stops playback and the player sees its stream close; the second starts
		// it again. Only the bytes after the first pcm.length are compared, so the replay must be
		// the whole tune again.
		a.findViewById(R.id.playerstatus).performClick();
		await(() -> out.indexOf("stream closed") >= 0 && !SpeakerControl.isPlaying());
		a.findViewById(R.id.playerstatus).performClick();
		await(() -> played.size() >= 2 * pcm.length);
		assertArrayEquals(pcm, Arrays.copyOfRange(played.toByteArray(), pcm.length, played.size()));

		// the next start finds the player it had, through the probe alone
		SpeakerLauncher.stop(app);
		// the playback thread ends with the service
		playing.join(5000);
		assertFalse(playing.isAlive());
		player.destroy();
		player.waitFor();
		// With the player process gone, only a listening socket on port 5353 at the player's
		// address is left, and the restarted app must still take it as its current player with
		// this title.
		try (ServerSocket probe = new ServerSocket(5353, 5, InetAddress.getByName("127.0.0.3"))) {
			app = SpeakerLauncher.start();
			await(() -> SpeakerControl.getCurrentPlayer() != null);
			assertEquals("StandIn-127.0.0.3", SpeakerControl.getCurrentPlayer().getTitle());
		}
	}

	/** Shows the cover of the song once its metadata has come, scaled to the box image. */
	@Test
	public void showsThePlayersCover() throws Exception {
		app = SpeakerLauncher.start();
		ImageView art = app.get().findViewById(R.id.artworkView);
		// The cover arrives as a TransitionDrawable; layer 1 is the image it fades to.
		await(() -> art.getDrawable() instanceof TransitionDrawable);
		Bitmap b = ((BitmapDrawable) ((TransitionDrawable) art.getDrawable()).getDrawable(1)).getBitmap();
		Drawable box = art.getResources().getDrawable(R.drawable.box);
		// Scaled to the box drawable's intrinsic size, so the 2x2 PNG is enlarged, and its centre
		// pixel must still be the PNG's colour.
		assertEquals(box.getIntrinsicWidth() + "x" + box.getIntrinsicHeight(), b.getWidth() + "x" + b.getHeight());
		assertEquals(RED, b.getPixel(b.getWidth() / 2, b.getHeight() / 2));
		// without a player the box comes back
		SpeakerLauncher.service.get().disconnect(false);
		SpeakerLauncher.runFor(100);
		assertEquals(R.drawable.box, shadowOf(art.getDrawable()).getCreatedFromResId());
	}
}
