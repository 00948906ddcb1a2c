/*
 * Stand-in for a player app on the local network, which this repository does not contain. It is
 * written from the speaker's side of the protocol (ControlHandler, DiscoveryAnnouncer,
 * DiscoveryListener, StreamPacket, StreamerThread) and plays one 16-bit PCM WAV file to a speaker.
 *
 *   java stubs/player/StandInPlayer.java <playerAddress> <file.wav> [cover.png]
 *
 * All its sockets are bound to <playerAddress>. It waits for the speaker's hello (UDP 33323),
 * registers on the speaker's control port 42440 and reads the speaker's clock. Each time the
 * speaker opens the stream (TCP 42441) it registers again on that speaker, sends the song's
 * metadata and streams the WAV once, paced in real time, then waits for the speaker to close the
 * stream. It accepts the speaker's reachability probe (TCP 5353) and serves the cover over HTTP
 * (port 42442, GET /cover/<URL-encoded "<id>_<artist> - <title>">, else 404).
 */
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import static java.nio.charset.StandardCharsets.UTF_8;

public class StandInPlayer {
	static final int HELLO_PORT = 33323, CONTROL_PORT = 42440, STREAM_PORT = 42441, PROBE_PORT = 5353, COVER_PORT = 42442;
	static final int VERSION = 33;
	static final long LEAD_MS = 1000;
	static final String NAME = "Stand-in player", ARTIST = "Stand-in";

	static InetAddress self;
	static String id, title;
	static int rate, channels;
	static byte[] pcm;
	static long lengthMs;
	// the latest control connection and the speaker's clock read on it
	static Socket control;
	static long speakerNanos, localNanos;

	public static void main(String[] args) throws Exception {
		self = InetAddress.getByName(args[0]);
		id = "StandIn-" + args[0];
		readWav(Path.of(args[1]));
		title = Path.of(args[1]).getFileName().toString().replaceFirst("(?i)\\.wav$", "");
		lengthMs = pcm.length * 1000L / (rate * channels * 2);
		log("player " + id + " at " + args[0] + ": " + title + ", " + rate + " Hz, " + channels + " ch, " + lengthMs + " ms");

		ServerSocket streams = new ServerSocket(STREAM_PORT, 5, self);
		ServerSocket probes = new ServerSocket(PROBE_PORT, 5, self);
		serveCover(args.length > 2 ? Files.readAllBytes(Path.of(args[2])) : null);
		DatagramSocket hellos = new DatagramSocket(new InetSocketAddress(self, HELLO_PORT));
		new Thread(() -> acceptProbes(probes)).start();
		new Thread(() -> awaitHellos(hellos)).start();
		log("waiting for the speaker's hello");
		while (true) {
			try (Socket s = streams.accept()) {
				stream(s);
			} catch (Exception e) {
				log("stream error: " + e);
			}
		}
	}

	/** Finds the format and the samples of a RIFF WAVE file. */
	static void readWav(Path file) throws IOException {
		ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file)).order(ByteOrder.LITTLE_ENDIAN);
		b.position(12);
		while (b.remaining() >= 8) {
			String chunk = new String(b.array(), b.position(), 4, UTF_8);
			b.position(b.position() + 4);
			long size = b.getInt() & 0xffffffffL;
			int at = b.position(), end = (int) Math.min(b.limit(), at + size);
			if (chunk.equals("fmt ")) {
				b.getShort();
				channels = b.getShort();
				rate = b.getInt();
				b.getInt();
				b.getShort();
				if (b.getShort() != 16) {
					throw new IOException("not 16-bit PCM: " + file);
				}
			} else if (chunk.equals("data")) {
				pcm = Arrays.copyOfRange(b.array(), at, end);
			}
			b.position(Math.min(b.limit(), end + (int) (size & 1)));
		}
	}

	static void awaitHellos(DatagramSocket hellos) {
		byte[] buf = new byte[64];
		while (true) {
			try {
				DatagramPacket p = new DatagramPacket(buf, buf.length);
				hellos.receive(p);
				log("hello from " + new String(buf, 0, p.getLength(), UTF_8) + " at " + p.getAddress().getHostAddress());
				register(p.getAddress());
			} catch (Exception e) {
				log("register failed: " + e);
			}
		}
	}

	/** Opens a new control connection to the speaker, registers and reads its clock. */
	static synchronized void register(InetAddress speaker) throws IOException {
		if (control != null) {
			control.close();
		}
		control = new Socket();
		control.bind(new InetSocketAddress(self, 0));
		control.connect(new InetSocketAddress(speaker, CONTROL_PORT), 3000);
		BufferedReader in = new BufferedReader(new InputStreamReader(control.getInputStream(), UTF_8));
		send("$idP$", id + "_" + VERSION, "$dn$");
		String speakerName = in.readLine();
		send(NAME, "$scm$");
		long before = System.nanoTime();
		send("$off$");
		speakerNanos = Long.parseLong(in.readLine());
		localNanos = (before + System.nanoTime()) / 2;
		log("registered with speaker " + speakerName + " at " + speaker.getHostAddress());
	}

	/** Writes each line, ended by a newline, on the control connection. */
	static synchronized void send(String... lines) throws IOException {
		control.getOutputStream().write((String.join("\n", lines) + "\n").getBytes(UTF_8));
	}

	/** The speaker's clock in ms at the given local System.nanoTime(). */
	static synchronized long speakerMs(long nanos) {
		return (speakerNanos + nanos - localNanos) / 1000000;
	}

	static void stream(Socket s) throws IOException, InterruptedException {
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), UTF_8));
		log("stream connected: " + in.readLine());
		register(s.getInetAddress());
		send("$sgid$", "1", "$art$", ARTIST, "$albd$", "1", "$ttl$", title, "$ln$", String.valueOf(lengthMs));
		log("metadata sent: " + ARTIST + " - " + title + ", " + lengthMs + " ms");

		// the speaker's commands come as a command line and a value line
		Thread reader = new Thread(() -> {
			try {
				for (String cmd; (cmd = in.readLine()) != null;) {
					log("received " + cmd + " " + in.readLine());
				}
			} catch (IOException e) {
			}
		});
		reader.start();

		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
		int frame = channels * 2, bytesPerSecond = rate * frame, chunk = bytesPerSecond / 20 / frame * frame;
		long start = System.nanoTime(), playAt = speakerMs(start) + LEAD_MS;
		int n = 0;
		try {
			for (int off = 0; off < pcm.length && reader.isAlive(); off += chunk, n++) {
				long pos = off * 1000L / bytesPerSecond;
				Thread.sleep(Math.max(0, (start - System.nanoTime()) / 1000000 + pos));
				int size = Math.min(chunk, pcm.length - off);
				out.writeBoolean(n == 0);
				out.writeInt(rate);
				out.writeInt(channels == 1 ? 0x4 : 0xC);
				out.writeInt(2);
				out.writeLong(playAt + pos);
				out.writeLong(pos);
				out.writeInt(size);
				out.write(pcm, off, size);
				out.flush();
			}
		} catch (IOException e) {
		}
		log("sent " + n + " packets");
		reader.join();
		log("stream closed");
	}

	static void acceptProbes(ServerSocket probes) {
		while (true) {
			try (Socket s = probes.accept()) {
				log("probe from " + s.getInetAddress().getHostAddress());
			} catch (IOException e) {
			}
		}
	}

	static void serveCover(byte[] png) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress(self, COVER_PORT), 0);
		http.createContext("/cover/", x -> {
			String key = URLDecoder.decode(x.getRequestURI().getRawPath().substring(7), UTF_8);
			boolean found = png != null && key.equals(id + "_" + ARTIST + " - " + title);
			log("cover " + key + ": " + (found ? 200 : 404));
			if (found) {
				x.getResponseHeaders().set("Content-Type", "image/png");
				x.sendResponseHeaders(200, png.length);
				x.getResponseBody().write(png);
			} else {
				x.sendResponseHeaders(404, -1);
			}
			x.close();
		});
		http.start();
	}

	static void log(String line) {
		System.out.println(line);
	}
}
