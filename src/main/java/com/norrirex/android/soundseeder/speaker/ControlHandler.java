/*
 * Serves one control connection of the speaker. It reads newline-terminated commands whose line
 * starts with a marker such as $idP$ or $ln$, reads any argument lines that marker needs, and
 * either answers on the same socket or forwards the request to SpeakerService. State set by
 * earlier commands (partner id, client version and name, the now-playing record) is read by later
 * ones, so $idP$ and $dn$ come before $scm$. A now-playing update runs $sgid$ first, then $art$,
 * $albd$ and $ttl$, and ends with $ln$. The service hands the handler out through obtainHandler,
 * attach must supply socket and service before run, and run returns it through recycleHandler when
 * the connection ends.
 */
package com.norrirex.android.soundseeder.speaker;

import android.util.Log;

import com.norrirex.android.core.ChannelLayout;
import com.norrirex.android.core.OutputBackend;
import com.norrirex.android.soundseeder.speaker.model.Track;
import com.norrirex.android.soundseeder.speaker.model.TrackInfo;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.ByteBuffer;

public class ControlHandler implements Runnable {

	private Socket					socket;
	private SpeakerService			service;
	/**
	 * Now-playing record being filled by the current $sgid$ … $ln$ sequence; it is null outside
	 * that sequence.
	 */
	private TrackInfo				currentNowPlaying	= null;

	/**
	 * Holds the bytes of the line being read; readLine replaces it with a larger buffer when a
	 * line outgrows it, and the larger one is kept for later lines.
	 */
	ByteBuffer lineBuffer = ByteBuffer.allocate(128);

	public void run() {
		String cmd;
		String partner = null;
		String clientName = "*PlayerName*";
		int clientVersion = 17;
		PrintStream outb;
		BufferedInputStream inb;
		try {

			outb = new PrintStream(socket.getOutputStream(), true, "UTF-8");
			inb = new BufferedInputStream(socket.getInputStream(), 128);

			while (true) {

				cmd = readLine(inb);

				// readLine also returns null for an empty line, so a blank line ends the session
				// the same way a closed stream does.
				if (cmd == null) {
					// end of stream
					break;
				} else if (cmd.startsWith("$idP$")) {
					cmd = readLine(inb);
					// The argument is the peer id and version joined at the first underscore, so
					// "abc_23" gives partner "abc" and version 23; without an underscore the whole
					// line is the id and the version falls back to 17.
					if (cmd.indexOf('_') > -1) {
						partner = cmd.substring(0, cmd.indexOf('_'));
						clientVersion = Integer.valueOf(cmd.substring(cmd.indexOf('_') + 1, cmd.length()));
					} else {
						partner = cmd;
						clientVersion = 17;
					}
				} else if (cmd.startsWith("$dn$")) {
					outb.println(service.getDeviceName());
					// The own device name is sent first, then the client's name is read; it stays
					// "*PlayerName*" if $dn$ never came before $scm$.
					clientName = readLine(inb);
				} else if (cmd.startsWith("$scm$")) {
					if (partner != null) {
						// Registers the peer, reusing the service's existing Track for that id so
						// it is updated rather than duplicated; nothing happens before $idP$ has
						// named a partner.
						Track player = service.getDevice(partner);

						if (player == null) {
							player = new Track(partner);
						}

						player.setVersion(clientVersion);
						player.setName(clientName);
						player.setAddress(socket.getInetAddress().getHostAddress());
						service.addDevice(player);
					}
				} else if (cmd.startsWith("$off$")) {

					// Replies with the local monotonic clock in nanoseconds.
					outb.println(String.valueOf(System.nanoTime()));

				} else if (cmd.startsWith("$offm$")) {

					cmd = readLine(inb);

					Track player = service.getDevice(partner);

					if (player != null) {
						// The argument is an integer offset; it is pushed on to the service only
						// when this peer is the one currently playing.
						player.setBufferOffset(Integer.valueOf(cmd));

						// update buffer offset
						if (player.equals(service.getCurrentPlayer())) {
							service.setBufferOffset(player.getBufferOffset());
						}

					}

				} else if (cmd.startsWith("$art$")) {

					cmd = readLine(inb);
					currentNowPlaying.artist = cmd;

				} else if (cmd.startsWith("$albd$")) {

					cmd = readLine(inb);
					currentNowPlaying.albumId = Long.valueOf(cmd);

				} else if (cmd.startsWith("$sgid$")) {

					cmd = readLine(inb);

					// Starts a fresh record so no field from an earlier track carries over; the
					// literal "null" leaves the song id unset.
					currentNowPlaying = new TrackInfo();
					if ("null".equals(cmd)) {
						currentNowPlaying.songId = null;
					} else {
						currentNowPlaying.songId = Long.valueOf(cmd);
					}

				} else if (cmd.startsWith("$ttl$")) {

					cmd = readLine(inb);
					currentNowPlaying.title = cmd;

				} else if (cmd.startsWith("$ln$")) {

					cmd = readLine(inb);
					currentNowPlaying.length = Long.valueOf(cmd);

					Track currentPlayer = service.getCurrentPlayer();

					// only update if the current player got an update
					if (currentPlayer != null && currentPlayer.getTitle().equals(partner)) {
						currentPlayer.setInfo(currentNowPlaying);
						service.notifyListeners();
					}

					Track player = service.getDevice(partner);

					if (player != null && !currentNowPlaying.equals(player.getInfo())) {
						player.setInfo(currentNowPlaying);
						service.notifyListeners();
					}

					// Cleared so the next update must again begin with $sgid$.
					currentNowPlaying = null;

				} else if (cmd.startsWith("$getv$")) {
					// client requests server volume
					outb.println(String.valueOf(service.getVolume()));
				} else if (cmd.startsWith("$setv$")) {
					cmd = readLine(inb);
					// client sets server volume
					service.setVolume(Integer.valueOf(cmd));
				} else if (cmd.startsWith("$decv$")) {
					service.volumeDown();
					continue;
				} else if (cmd.startsWith("$incv$")) {
					service.volumeUp();
					continue;
				} else if (cmd.startsWith("$getch$")) {
					// client requests server channels
					outb.println(String.valueOf(service.getSpeakerMode().ordinal()));
				} else if (cmd.startsWith("$setch$")) {
					cmd = readLine(inb);
					// client sets server channels
					service.setSpeakerMode(ChannelLayout.values()[Integer.valueOf(cmd)], false);
				} else if (cmd.startsWith("$con$")) {

					// do nothing if wrong client tries to connect
					if (service.isPlaying() && !service.getCurrentPlayer().getTitle().equals(partner)) {
						continue;
					}

					service.setStoppedByUser(false);
					service.connectTo(service.getDevice(partner), false, true);
				} else if (cmd.startsWith("$disc$")) {
					service.setStoppedByUser(true);
				} else if (cmd.startsWith("$idS$")) {
					// Replies in the same "id_version" form that $idP$ parses.
					outb.println(service.getUuid() + "_" + SpeakerService.versionCode);
					outb.flush();
				} else if (cmd.startsWith("$type$")) {

					outb.println(OutputBackend.Standalone.ordinal());
					outb.flush();
				} else if (cmd.startsWith("$wu$")) {

					// The audio track is warmed up only when nothing is playing and either no
					// partner is known or no current player exists.
					if (!service.isPlaying() && (partner == null || service.getCurrentPlayer() == null)) {
						service.warmUpAudioTrack();
					}

					// Because && binds tighter than ||, playback is skipped when the user stopped
					// it, or when something is playing or a current player exists and that player
					// is not this partner; otherwise startPlayback runs.
					if (service.isStoppedByUser()
							|| (service.isPlaying() || partner != null && service.getCurrentPlayer() != null)
							&& (service.getCurrentPlayer() == null || !service.getCurrentPlayer().getTitle().equals(partner))) {
						continue;
					}

					service.startPlayback();

				} else if (cmd.startsWith("$um$")) {

					String ticker = readLine(inb);

					if (ticker != null) {
						service.showTicker(ticker);
					}

				} else if (cmd.startsWith("$diqu$")) {
					if (service.getCurrentPlayer() != null && service.getCurrentPlayer().getTitle().equals(partner)) {
						service.clearQueue();
					}
				} else if (cmd.startsWith("$ctm$")) {

					String count = readLine(inb);
					if (count != null) {
						long cn = Long.valueOf(count);

						// even number means enabled
						service.getDevice(partner).setEnabled(cn % 2 == 0);

						if (service.getCurrentPlayer().getTitle().equals(partner)) {
							service.setPremium(cn % 2 == 0);
						}
					}
				}
			}
		} catch (Exception e1) {
			// Any failure, including a malformed number argument, ends the session here.
			Log.w("SpeakerControlHandler", e1);
		} finally {
			if (!socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e) {

				}
			}
			// Returns this instance to the service after the socket is closed.
			service.recycleHandler(this);
		}
	}

	/**
	 * Reads one line byte by byte into the line buffer.
	 * 
	 * @param inb
	 *            The input stream
	 * @return The line or null if it is empty or the connection closed
	 * @throws IOException
	 */
	private synchronized String readLine(BufferedInputStream inb) throws IOException {
		char c;
		String sb;
		lineBuffer.clear();

		int ch = -1;
		do {
			// Bytes are taken one at a time up to the newline, which is not stored; UTF-8 is
			// decoded only once the whole line is collected, so multi-byte characters stay intact.
			ch = inb.read();
			c = (char) ch;
			if (ch == -1 || '\n' == c) {
				break;
			}

			// a full buffer doubles, so a longer line is read whole
			if (!lineBuffer.hasRemaining()) {
				// The whole old array is copied, so position lands at the old capacity, just past
				// the last stored byte: a full 128-byte buffer becomes 256 bytes with position
				// 128.
				lineBuffer = ByteBuffer.allocate(lineBuffer.capacity() * 2).put(lineBuffer.array());
			}
			lineBuffer.put((byte) ch);
		} while (true);

		// An empty line and end of stream both give null.
		if (lineBuffer.position() == 0) {
			return null;
		}

		sb = new String(lineBuffer.array(), 0, lineBuffer.position(), "UTF-8");

		return sb;
	}

	/**
	 * Must be called before the handler is run, since run uses both fields without checking them.
	 */
	public void attach(Socket request, SpeakerService service) {
		this.socket = request;
		this.service = service;
	}

}
