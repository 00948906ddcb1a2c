/*
 * Foreground Android service that turns the device into a network speaker: it finds players
 * through a multicast group or unicast address, accepts their connections on TCP port 42440 and
 * runs the threads that stream and play their audio. startNetworking takes the Wi-Fi, multicast
 * and wake locks, then starts the discovery listener, the accept thread, a hello announcer and a
 * probe for the previously used player. Found players go into the players map through addDevice,
 * which may call connectTo, and connectTo sets the current player and calls startPlayback to run a
 * StreamerThread plus a PlaybackThread. Audio packets pass through enqueuePacket into packetQueue
 * and out through takePacket. UI listeners, the notification and shared preferences all mirror the
 * service's state.
 */
package com.norrirex.android.soundseeder.speaker;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.MulticastLock;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.os.Process;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import com.norrirex.android.core.ChannelLayout;
import com.norrirex.android.core.DuckingMode;
import com.norrirex.android.core.StoreSource;
import com.norrirex.android.core.StreamPacket;
import com.norrirex.android.device.DeviceInfo;
import com.norrirex.android.soundseeder.speaker.model.Track;
import com.norrirex.android.soundseeder.speaker.ui.SpeakerMainActivity;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Also receives audio focus changes, which onAudioFocusChange turns into a DuckingMode for the
 * playback thread or, on permanent loss, into a stop.
 */
public class SpeakerService extends Service implements OnAudioFocusChangeListener {

	/**
	 * One id is shared by every notify, cancel and startForeground call, so each showNotification
	 * replaces the single ongoing entry instead of adding another.
	 */
	private static final int NOTIFICATION = 12321;

	/**
	 * Static so other classes can read it without a service reference; set once per onCreate.
	 */
	public static StoreSource storeSource = StoreSource.Unknown;
	/**
	 * The version fields are filled in onCreate and keep their defaults (null and 0) if the
	 * package lookup fails.
	 */
	public static String versionName;
	public static int versionCode;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Handed to every client by onBind; ServiceBinder is built around this instance.
	 */
	private final Binder binder = new ServiceBinder(this); 

	/**
	 * Keyed by player title. addDevice keeps at most one entry per getAddress() value by dropping
	 * entries with that value but a different title.
	 */
	private final ConcurrentHashMap<String, Track> players = new ConcurrentHashMap<String, Track>();
	/**
	 * UI listener for play state and toasts; setPlayerListener also hands it to the PlaybackThread
	 * and clearPlayerListener removes it there.
	 */
	private StateListener playerListener;
	/**
	 * Told whenever the players map may have changed.
	 */
	private TrackListener listListener;

	/**
	 * Null while disconnected. lastPlayer outlives disconnects and onDestroy saves it as JSON
	 * under "player", which loadPreferences reads back.
	 */
	private Track currentPlayer;
	Track lastPlayer;
	/**
	 * The PlaybackThread. isPlaying needs it and streamerThread both alive, and streamerThread
	 * active.
	 */
	private PlaybackThread streamer;
	private boolean premium;
	private ChannelLayout speakerMode = ChannelLayout.Mono;
	private NotificationManager notificationManager;
	private MulticastLock multicastLock;
	private WifiLock wifiLock;
	private WakeLock wakeLock;
	StreamerThread streamerThread;
	int retryCount = 0;
	int maxQueueSize = Integer.MAX_VALUE;
	/**
	 * Created once and persisted under SoundSeederUUID by loadPreferences.
	 */
	String uuid = null;
	/**
	 * True only when the UUID was generated in this process and setDeviceName has not been called
	 * since.
	 */
	private boolean newUuid = false;
	private Thread serverThread;
	private Thread watchdogThread;
	private Thread helloListenerThread;
	private boolean stoppedByUser = false;

	/**
	 * Pool used by obtainHandler and recycleHandler, guarded by its own monitor.
	 */
	private final ArrayList<ControlHandler> idleHandlers = new ArrayList<ControlHandler>();
	/**
	 * An Integer that stays null until the first setBufferOffset, so that first call always counts
	 * as a change.
	 */
	private Integer bufferOffset;
	private DuckingMode audioFocusState = DuckingMode.Full;
	/**
	 * Also the monitor for wait/notify between enqueuePacket and takePacket.
	 */
	private ArrayList<StreamPacket> packetQueue = new ArrayList<StreamPacket>();
	/**
	 * Large notification icon size in pixels, measured in onStartCommand and used by loadIcon;
	 * zero before that.
	 */
	int iconWidth;
	int iconHeight;
	/**
	 * Bound to the thread that creates the service; restartStreamerDelayed posts onto it.
	 */
	final Handler handler = new Handler();
	/**
	 * Cleared by the first consumeFirstRun call, so only one caller per service instance sees
	 * true.
	 */
	private boolean firstRun = true;

	@Override
	public void onCreate() {
		super.onCreate();

		storeSource = DeviceInfo.getInstallSource(this);

		// make sure the service is started before binding to it
		startService(new Intent(this, SpeakerService.class));
		// Preferences load here, before anything reads uuid, premium or speakerMode.
		loadPreferences();
		try {
			// Both version fields come from the same package lookup; a NameNotFoundException
			// leaves them as they were.
			versionCode = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionCode;
			versionName = getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
		} catch (NameNotFoundException e) {
		}
	}

	final void startNetworking() {
		// Locks are taken before any socket opens, and the hello listener and server socket are
		// both running before sendHello announces the device, so a player answering the hello
		// finds them ready.
		acquireLocks();
		startHelloListener();
		startServerSocket();
		sendHello();
		checkPreviousPlayer();
	}

	private void loadPreferences() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		String playerJson = preferences.getString("player", null);
		if (playerJson != null) {
			try {
				// A saved player that fails to parse is only logged, and lastPlayer stays null.
				lastPlayer = Track.fromJsonArray(new JSONArray(playerJson));
			} catch (final JSONException e) {
				e.printStackTrace();
			}
		}
		uuid  = preferences.getString("SoundSeederUUID", null);
		if (uuid == null) {
			newUuid = true;
			// The id is "S" followed by a number from 0 to 9999998, e.g. "S4711". It is committed
			// at once so later starts reuse it.
			uuid = "S" + new Random().nextInt(9999999);
			final Editor editor = preferences.edit();
			editor.putString("SoundSeederUUID", uuid);
			editor.commit();
		}
		premium = preferences.getBoolean("speaker_is_premium", false);
		// The mode is stored as its ordinal in decimal, "0" for Mono when unset, and mapped back
		// through ChannelLayout.values(); setSpeakerMode writes the same format.
		final String speakerModeIndex = preferences.getString("speaker_mode_list", String.valueOf(ChannelLayout.Mono.ordinal()));
		speakerMode = ChannelLayout.values()[Integer.parseInt(speakerModeIndex)];
	}

	public String getUuid() {
		return uuid;
	}

	public void setDeviceName(final String string) {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final Editor edit = preferences.edit();
		edit.putString("DevName", string);
		edit.commit();
		// Naming the device ends the new-UUID state that isNewUuid reports.
		newUuid = false;
	}

	public String getDeviceName() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		String string = preferences.getString("DevName", null);
		// The first call stores Build.MODEL, so every later call returns a stored name.
		if (string == null) {
			string = Build.MODEL;
			final Editor edit = preferences.edit();
			edit.putString("DevName", string);
			edit.commit();
		}
		return string;
	}

	public boolean isNewUuid() {
		return newUuid;
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Icon sizes are read before showNotification, because loadIcon draws at these dimensions.
		iconWidth = (int) getResources().getDimension(android.R.dimen.notification_large_icon_width);
		iconHeight = (int) getResources().getDimension(android.R.dimen.notification_large_icon_height);
		notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Display a notification about us starting. We put an icon in the status bar.
		showNotification(null); 

		// Raises the priority of the thread running onStartCommand, which is the service's main
		// thread.
		Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

		// startWatchdog does nothing while the watchdog is alive, so repeated start commands don't
		// add threads.
		startWatchdog();

		// START_STICKY asks the system to recreate the service after it is killed.
		return START_STICKY;
	}

	public void showNotification(final String text) {
		// The PendingIntent to launch our activity if the user selects this notification
		final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
				new Intent(this, SpeakerMainActivity.class), PendingIntent.FLAG_UPDATE_CURRENT);

		final NotificationCompat.Builder notif = new NotificationCompat.Builder(this);
		// Title and text come from currentPlayer, with fixed strings while disconnected.
		final String contentTitle = currentPlayer != null ? currentPlayer.getInfo().getDisplayName() : "SoundSeeder Speaker";
		final String contentText = currentPlayer != null ? currentPlayer.getName() : "Not connected";
		// Set the info for the views that show in the notification panel.
		notif.setContentIntent(contentIntent)
		.setSmallIcon(R.drawable.ic_stat_soundseeder) 
		.setWhen(System.currentTimeMillis())
		.setContentTitle(contentTitle)// the label of the entry
		// the contents of the entry
		.setContentText(contentText)
		.setOngoing(true);
		if (text != null) {
			// With a ticker, the existing entry is cancelled first so the one posted below is a
			// new entry carrying that ticker.
			notificationManager.cancel(NOTIFICATION);
			notif.setTicker(text);
		}
		// The large icon is only set on API levels above 13.
		if (Build.VERSION.SDK_INT > 13) {
			notif.setLargeIcon(loadIcon(R.drawable.ic_launcher));
		}
		final Notification contents = notif.build();
		// startForeground runs on every update, and notify then posts the same content under the
		// same id.
		startForeground(NOTIFICATION, contents);
		notificationManager.notify(NOTIFICATION, contents);
	}

	@Override
	public void onDestroy() {
		// stopAll clears currentPlayer but not lastPlayer, which is saved next so the next
		// loadPreferences can restore it.
		stopAll();
		super.onDestroy();
		if (lastPlayer != null) {
			final JSONArray json = lastPlayer.toJsonArray();
			final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
			final Editor editor = preferences.edit();
			editor.putString("player", json.toString());
			editor.commit();
		}
		// stopAll leaves the watchdog running; it is only interrupted here.
		if ((watchdogThread != null) && watchdogThread.isAlive()) {
			watchdogThread.interrupt();
		}
		// Tell the user we stopped.
		notificationManager.cancel(NOTIFICATION);
		stopForeground(true);
	}

	final void stopAll() {

		// Each reference is set to null after its interrupt so the next start creates a fresh
		// thread. An exception skips the remaining interrupts but not releaseLocks.
		try {
			if ((helloListenerThread != null) && helloListenerThread.isAlive()) {
				helloListenerThread.interrupt();
				helloListenerThread = null;
			}
			if ((serverThread != null) && serverThread.isAlive()) {
				serverThread.interrupt();
				serverThread = null;
			}
			if ((streamerThread != null) && streamerThread.isAlive()) {
				streamerThread.interrupt();
				streamerThread = null;
			}
			if ((streamer != null) && streamer.isAlive()) {
				streamer.interrupt();
				streamer = null;
			}
		} catch (final Exception e) {
			e.printStackTrace();
		}
		releaseLocks();
		currentPlayer = null;
		// Reports a stopped, disconnected state to the notification and to the listener.
		updateConnectionState(true);
	}

	private void startServerSocket() {
		// A running accept thread is interrupted and waited for before a new socket is opened on
		// the same port.
		if ((serverThread != null) && serverThread.isAlive()) {
				serverThread.interrupt();
				try {
				serverThread.join();
				} catch (final InterruptedException e) {
				}
		}
		try {
			// If the port cannot be bound, the error is logged and serverThread keeps its old
			// value.
			final ServerSocket socket = new ServerSocket(42440);
			serverThread = new ServerAcceptThread(this, "PlayerConnectionReceiver", socket);
			serverThread.start();

		} catch (final IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns a recycled handler with whatever state it last had, or a new one when the pool is
	 * empty. Callers hand handlers back through recycleHandler.
	 */
	final ControlHandler obtainHandler() {
		synchronized (idleHandlers) {
			if (!idleHandlers.isEmpty()) {
				// recycleHandler appends at the end, so taking index 0 hands out the handler that
				// has been idle longest.
				return idleHandlers.remove(0);
			}
		}
		return new ControlHandler();
	}

	void recycleHandler(final ControlHandler controlHandler) {
		synchronized (idleHandlers) {
			idleHandlers.add(controlHandler);
		}
	}

	void startPlayback() {
		// Does nothing when no player is current.
		if (currentPlayer != null) {
			// A running PlaybackThread gets up to one second to finish before the version check.
			if ((streamer != null) && streamer.isAlive()) {
				streamer.interrupt();
				try {
					streamer.join(1000);
				} catch (final InterruptedException e) {
				}
			}
			// A player whose getVersion() is below 33 is treated as incompatible and nothing is
			// started. The first "$" in the message is replaced by the name, shown as a toast
			// when a UI listener is set, otherwise as a ticker.
			if (currentPlayer.getVersion() < 33) {
				if (playerListener != null) {
					showToast(getString(R.string.player_incompatible_toast).replaceFirst("\\$",
							Matcher.quoteReplacement(currentPlayer.getName())), Toast.LENGTH_LONG);
				} else {
					showNotification(getString(R.string.player_incompatible_ticker).replaceFirst(
							"\\$", Matcher.quoteReplacement(currentPlayer.getName())));
				}
			} else {
				// A live StreamerThread is reused; only the PlaybackThread is always replaced,
				// through startStreamer.
				if (!(streamerThread != null && streamerThread.isAlive())) {
					streamerThread = new StreamerThread(this);
					streamerThread.start();
				}
				startStreamer();
			}
		}
	}

	private synchronized void startStreamer() {
		// The old thread is interrupted but not waited for before the new PlaybackThread starts.
		if (streamer != null) {
			streamer.interrupt();
		}
		streamer = new PlaybackThread(this);
		streamer.start();
	}

	public void togglePlayback() {
		// stoppedByUser is set after stopping and cleared before starting; addDevice reads it so a
		// user stop blocks auto-connect to known players.
		if (isPlaying()) { //playing
			stopStreamer();
			setStoppedByUser(true);
		} else {
			setStoppedByUser(false);
			startPlayback();
		}
	}

	public void stopStreamer() {
		// Unlike stopAll, this keeps the locks, network threads and currentPlayer, so playback can
		// restart without reconnecting.
		if ((streamerThread != null) && streamerThread.isAlive()) {
			streamerThread.interrupt();
			streamerThread = null;
		}
		if ((streamer != null) && streamer.isAlive()) {
			streamer.interrupt();
			streamer = null;
		}
	}

	public boolean isPlaying() {
		// Because stopStreamer sets both fields to null, a stop shows up here at once, even before
		// the threads end.
		return (streamerThread != null) && streamerThread.isAlive() && streamerThread.isActive() && (streamer != null) && streamer.isAlive();
	}

	/**
	 *  Get Wake and WiFi locks
	 */
	private void acquireLocks() {

		// The multicast lock lets Wi-Fi deliver multicast discovery packets, and the
		// high-performance Wi-Fi lock keeps the link fully active with the screen off.
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		multicastLock = wifiManager.createMulticastLock("multicastLock.soundSeederSpeaker");
		multicastLock.acquire();
		final PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "wifiLock.soundSeederSpeaker");
		wifiLock.acquire();
		// The kind of wake lock follows the keepalive preference.
		setWakeLockHeld(isKeepAliveEnabled());
	}

	public void setWakeLockHeld(final boolean keepScreenOn) {
		// A held lock is released before the new one is taken, so at most one wake lock from here
		// is held. True keeps the screen on but dimmed, false keeps only the CPU awake.
		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
		}
		final int wakeLockCode = keepScreenOn?PowerManager.SCREEN_DIM_WAKE_LOCK:PowerManager.PARTIAL_WAKE_LOCK;
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE)).newWakeLock(wakeLockCode,
				"wakeLock.soundSeederSpeaker");
		wakeLock.acquire();
	}

	/**
	 *  Release WiFi and Wake locks
	 */
	private void releaseLocks() {

		// Each release checks isHeld, so a call when locks were never taken or are already
		// released does nothing.
		if ((wifiLock != null) && wifiLock.isHeld()) {
			wifiLock.release();
		}
		if ((multicastLock != null) && multicastLock.isHeld()) {
			multicastLock.release();
		}
		if ((wakeLock != null) && wakeLock.isHeld()) {
			wakeLock.release();
		}
	}

	/** Starts a thread that sends a hello message with this device's IP.
	 */
	public void sendHello() {

		// Every call starts a new, separate announcer thread with the current local IP.
		final String ip = getLocalIp();
		final Thread newHelloSender = new DiscoveryAnnouncer(this, "HelloSender", ip); 
		newHelloSender.start();
	}

	/**
	 * The discovery group, or a unicast address in its place, for the hello and the listener.
	 */
	public String getDiscoveryAddress() {
		// Read from preferences on every call.
		return PreferenceManager.getDefaultSharedPreferences(this).getString("discovery_address", "233.3.33.23");
	}

	/**
	 * @return Device's IP
	 */
	@SuppressWarnings("deprecation")
	public String getLocalIp() {
		return DeviceInfo.getLocalIpAddress((WifiManager) getSystemService(Context.WIFI_SERVICE));
	}

	public void notifyListeners() {
		// Pushes the current player's info, or null when disconnected, to the UI, refreshes the
		// list and redraws the notification.
		if (getPlayerListener() != null) {
			if (currentPlayer != null) {
				getPlayerListener().setTrackInfo(currentPlayer.getInfo());
			} else {
				getPlayerListener().setTrackInfo(null);
			}

		}
		if (listListener != null) {
			listListener.onPlayerListUpdated();
		}
		showNotification(null);
	}

	public void connectTo(final Track theTrack, final boolean force, final boolean rescan) {
		// Switches only to a different track, and only when none is current, nothing plays, or
		// force is set. The same track with rescan restarts scanning and playback instead. A null
		// track, a player that is not in the device list, changes nothing.
		if (theTrack == null) {
			return;
		}
		// E.g. with player A playing and B arriving and force false: B differs, but A is current
		// and playing, so nothing switches. With force true the streamer stops and B takes over.
		if (!theTrack.equals(currentPlayer) && ((currentPlayer == null) || !isPlaying() || force)) {

			if ((streamerThread != null) && streamerThread.isAlive()) {
				stopStreamer();
			}
			currentPlayer = theTrack;
			// lastPlayer follows, so onDestroy saves the newest choice.
			lastPlayer = currentPlayer;
			notifyListeners();
			// The buffer offset comes from the player's getBufferOffset() and is stored before
			// playback starts.
			setBufferOffset(currentPlayer.getBufferOffset());
			startPlayback();
			updateConnectionState(false);
		} else if (theTrack.equals(currentPlayer) && rescan) {
			warmUpAudioTrack();
			startPlayback();
		}
		// Every path ends with a ticker naming the current player, even when nothing switched.
		showTicker(currentPlayer.getName());
	}

	public void warmUpAudioTrack() {
		new TrackWarmup(this).start();
	}

	public void disconnect(final boolean disconnectAndDisable) {
		if (currentPlayer != null) {
			if (isPlaying()) {
				stopStreamer();
			}
			// Also drops the player from the map until addDevice sees it again.
			if (disconnectAndDisable) {
				removeDevice(currentPlayer.getTitle());
			}
			lastPlayer = currentPlayer;
			currentPlayer = null;
			notifyListeners();
			updateConnectionState(true);
		}
	}

	public void updateConnectionState(
			final boolean stopped) {
		showNotification(null);
		if (getPlayerListener() != null) {
			// stopped tells the listener whether this change ended playback.
			getPlayerListener().onPlayerChanged(currentPlayer, stopped);
		}
	}

	@Override
	public void onAudioFocusChange(final int focusChange) {
		// Transient losses only change the volume mode and GAIN restores it. A permanent loss
		// stops the streamer but leaves stoppedByUser unchanged.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			setAudioFocusState(DuckingMode.Full);
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			stopStreamer();
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			setAudioFocusState(DuckingMode.Duck);
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			setAudioFocusState(DuckingMode.Mute);
			break;
		}
	}

	private void startHelloListener() {
		// Starts only when no listener thread is alive.
		if ((helloListenerThread == null) || !helloListenerThread.isAlive()) {
			helloListenerThread = new DiscoveryListener(this, "HelloListener"); 
			helloListenerThread.start();
		}
	}

	private void checkPreviousPlayer() {
		(new MdnsProbeThread(this, "CheckPrevPlayer")).start();
	}

	public void setPlayerListener(final StateListener playerListener) {
		this.playerListener = playerListener;
		// Attaching a UI replays current state to it: the PlaybackThread gets the listener, a Play
		// event follows if playing, then track info and connection state.
		if (streamer != null) {
			streamer.setStateListener(playerListener);
		}
		if (isPlaying()) {
			getPlayerListener().onPlayStateChanged(PlayState.Play);
		}
		notifyListeners();
		updateConnectionState(true);
	}

	public StateListener getPlayerListener() {
		return playerListener;
	}

	public void clearPlayerListener() {
		// Detaches from the PlaybackThread before clearing the field, so the thread stops calling
		// the old UI.
		if (streamer != null) {
			streamer.setStateListener(null);
		}
		playerListener = null;
	}

	public PlayState getStreamState() {
		// Stop when there is no PlaybackThread.
		return (streamer != null) ? streamer.getPlayState() : PlayState.Stop;
	}

	public void setStoppedByUser(final boolean b) {
		stoppedByUser = b;
	}

	public boolean isStoppedByUser() {
		return stoppedByUser;
	}

	public void addDevice(final Track newPlayer) {
		// getAddress() is the device address. An entry matching this device's own IP is
		// never added.
		final String addr = newPlayer.getAddress();
		if (addr.equals(getLocalIp())) {
			Log.e("SoundSeeder", "Ignoring local player with ip "+ addr);
		} else {
			// Entries with this address but another title are dropped, so a device that renames
			// itself keeps one entry. The same title is replaced by the put below.
			final Iterator<Track> iterator = players.values().iterator();
			while (iterator.hasNext()) {
				final Track temp = iterator.next();
				if (temp.getAddress().equals(addr)) {
					if (!temp.getTitle().equals(newPlayer.getTitle())) {
						iterator.remove();
					}
				}
			}

			// put returns the previous entry with this title, so null means the player is new.
			final Track existingPlayer = players.put(newPlayer.getTitle(), newPlayer);
			// && binds tighter than ||, so auto-connect happens when nothing is connected, or when
			// idle, not stopped by the user and the player is new. The autoconnect preference,
			// true by default, must also be on.
			if (((currentPlayer == null) || (!isPlaying() && !stoppedByUser) && (existingPlayer == null)) && 
					PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autoconnect", true)) {
				connectTo(newPlayer, false, false);
			}

			if (listListener != null) {
				listListener.onPlayerListUpdated();
			}
		}
	}

	public ConcurrentHashMap<String, Track> getDevices() {
		// Returns the live map itself, so callers see and can make changes.
		return players;
	}

	public void setListListener(final TrackListener listListener) {
		this.listListener = listListener;
		// The new listener gets the current list at once and the notification is refreshed.
		listListener.onPlayerListUpdated();
		showNotification(null);
	}

	public Track getDevice(final String title) {
		// A null title gives null without calling the map, since ConcurrentHashMap does not accept
		// null keys.
		return (title != null) ? players.get(title) : null;
	}

	public void removeDevice(final String title) {
		players.remove(title);
	}

	public int getVolume() {
		return ((AudioManager) getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(final int index) {
		((AudioManager) getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, index, AudioManager.FLAG_SHOW_UI);
	}

	public void volumeUp() {
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// Moves one step from the current music volume; FLAG_SHOW_UI shows the system volume
		// panel.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) + 1, AudioManager.FLAG_SHOW_UI);
	}

	public void volumeDown() {
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, audio.getStreamVolume(AudioManager.STREAM_MUSIC) - 1, AudioManager.FLAG_SHOW_UI);
	}

	public void setSpeakerMode(final ChannelLayout mode, final boolean override) {
		// The player is only told when the mode differs, playback runs and override is set; the
		// field and preference change in every case. E.g. leaving Mono while playing with override
		// sends "$Psetch$" with the new layout's ordinal.
		if ((speakerMode != mode) && isPlaying() && override && (streamerThread != null)) {
			streamerThread.sendCommand("$Psetch$", String.valueOf(mode.ordinal()));//ask player to setChannels
		}
		speakerMode = mode;

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final Editor editor = preferences.edit();
		editor.putString("speaker_mode_list", String.valueOf(mode.ordinal()));
		editor.commit();
	}

	void setAudioFocusState(final DuckingMode ducking) {
		audioFocusState = ducking;
		// Only the PlaybackThread that exists now receives the state.
		if (streamer != null) {
			streamer.setVolumeMode(ducking);
		}
	}

	public ChannelLayout getSpeakerMode() {
		return speakerMode;
	}

	private boolean isKeepAliveEnabled() {
		return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("keepalive", false);
	}

	public Track getCurrentPlayer() {
		return currentPlayer;
	}

	private void startWatchdog() {
		if ((watchdogThread == null) || !watchdogThread.isAlive()) {
			watchdogThread = new MonitorThread(this, "WlanWatchDog"); 
			watchdogThread.start();
		}
	}

	public long getPositionOffset() {
		// Returns 0 when there is no PlaybackThread.
		return (streamer != null) ? streamer.getPositionOffset() : 0;
	}

	public void showFormattedMessage(final int id, final String... inserts){
		String format = getString(id);
		for (int a = 0; a < inserts.length; a++) {
			try {
				// Each insert replaces the next "$" in the resource string, left to right, and
				// quoteReplacement keeps "$" or "\" inside an insert literal. E.g. "$ joined $"
				// with "A" and "B" gives "A joined B". An insert with no "$" left changes nothing.
				format = format.replaceFirst("\\$", Matcher.quoteReplacement(inserts[a]));
			} catch (final ArrayIndexOutOfBoundsException e) {
			}
		}
		showNotification(format);
	}

	public void showTicker(final String ticker) {
		showNotification(ticker);
	}

	private void showToast(final String text, final int duration) {
		// Toasts need a UI listener; without one the text is dropped.
		if (playerListener != null) {
			playerListener.showToast(text, duration);
		}
	}

	private Bitmap loadIcon(final int drawableId) {
		final Drawable d = getResources().getDrawable(drawableId);
		// Scales the drawable into a bitmap of the large-icon size measured in onStartCommand.
		final Bitmap bitmap = Bitmap.createBitmap(iconWidth, iconHeight, Bitmap.Config.ARGB_8888);
		final Canvas canvas = new Canvas(bitmap);
		d.setBounds(0, 0, iconWidth, iconHeight);
		d.draw(canvas);
		return bitmap;
	}

	public void enqueuePacket(final StreamPacket spac) {
		synchronized (packetQueue) {
			// If no PlaybackThread is alive and more than 30 packets are waiting, one is started
			// before adding. notify wakes a takePacket waiting on the same monitor.
			if (((streamer == null) || !streamer.isAlive()) && (getQueueSize() > 30)) {
				startStreamer();
			}
			packetQueue.add(spac);
			packetQueue.notify();
		}
	}

	public int getQueueSize() {
		return packetQueue.size();
	}

	public synchronized StreamPacket takePacket() throws InterruptedException {
		synchronized (packetQueue) {
			// Waits for one notify when empty, then removes the oldest packet. It returns null if
			// it wakes to a queue that is still empty.
			if (packetQueue.isEmpty()) {
				packetQueue.wait();
			}
			return packetQueue.size() > 0 ? packetQueue.remove(0) : null;
		}
	}

	public void clearQueue() {
		synchronized (packetQueue) {
			// Drops all buffered packets and interrupts the PlaybackThread while holding the queue
			// monitor.
			packetQueue.clear();
			if ((streamer != null) && streamer.isAlive()) {
				streamer.interrupt();
			}
		}
	}

	protected void resetStreamer() {
		if (streamer != null) {
			streamer.detachTrack();
		}
	}

	public void setBufferOffset(final Integer bufferOffset) {
		// bufferOffset must not be null, since equals is called on it. "$Poffm$" is only sent on a
		// change while a StreamerThread exists; the value is stored and saved as speaker_offset
		// either way.
		if (!bufferOffset.equals(this.bufferOffset) && (streamerThread != null)) {
			streamerThread.sendCommand("$Poffm$", String.valueOf(bufferOffset));//setBufferOffset
		}
		this.bufferOffset = bufferOffset;

		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final Editor editor = preferences.edit();
		editor.putInt("speaker_offset", this.bufferOffset);
		editor.commit();
	}

	public void setPremium(final boolean b) {
		premium = b;
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final Editor editor = preferences.edit();
		editor.putBoolean("speaker_is_premium", b);
		editor.commit();
		// The flag is saved, then passed to the UI as ad visibility.
		if (getPlayerListener() != null) {
			getPlayerListener().setAdVisibility(premium);
		}
	}

	public boolean isPremium() {
		return premium;
	}

	public int getBufferSize() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String size = preferences.getString("buffer_size", String.valueOf(2));
		int outputBufferSize = 256;
		// Maps the buffer_size index to multiples of 256: the default index 2 gives 96*256 =
		// 24576. An index outside 0 to 4 falls back to 256.
		switch (Integer.parseInt(size)) {
		case 0: outputBufferSize = 8*256; break;
		case 1: outputBufferSize =  32*256; break;
		case 2: outputBufferSize = 96*256; break;
		case 3: outputBufferSize = 256*256; break;
		case 4: outputBufferSize = 512*256; break;
		default: break;
		}
		return outputBufferSize;
	}

	/**
	 * Stops the streamer and restarts it after a short delay.
	 */
	public void restartStreamerDelayed() {
		// Only acts while playing; ServiceRunnable is posted on handler with a 500 ms delay.
		if (isPlaying()) {
			stopStreamer();
			handler.postDelayed(new ServiceRunnable(this), 500);
		}		
	}

	public boolean checkVersionChanged() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		final String versionPref = preferences.getString("SoundSeederVersion", null);
		// True on first launch or after the version name changes. The current name is then stored,
		// so the next call returns false.
		if (versionPref == null || !versionName.equals(versionPref)) {
			final Editor edit = preferences.edit();
			edit.putString("SoundSeederVersion", versionName);
			edit.commit();
			return true;
		}
		return false;
	}

	public boolean consumeFirstRun() {
		if (firstRun) {
			firstRun = false;
			return true;			
		}
		return false;
	}
}
