/*
 * Main speaker screen. Each onResume binds it to the playback service and each onPause unbinds it.
 * On connection it registers itself for track, player-list and playback-position callbacks. Those
 * callbacks do their UI work in small Runnable tasks posted with runOnUiThread. Dialogs are kept
 * in fields and rebuilt only when none is showing; their button listeners are separate classes
 * that reach back into these fields. onCreate must set up coverLoader, adView and the equalizer
 * animations before onResume, onPause or onPlayStateChanged touch them, and onServiceConnected
 * must create playerAdapter before the player dialog can be used.
 */
package com.norrirex.android.soundseeder.speaker.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.norrirex.android.cache.ImageCache;
import com.norrirex.android.core.RatingPrompt;
import com.norrirex.android.core.StoreSource;
import com.norrirex.android.device.DeviceInfo;
import com.norrirex.android.soundseeder.speaker.CoverArtLoader;
import com.norrirex.android.soundseeder.speaker.PlayState;
import com.norrirex.android.soundseeder.speaker.R;
import com.norrirex.android.soundseeder.speaker.ServiceBinding;
import com.norrirex.android.soundseeder.speaker.SpeakerControl;
import com.norrirex.android.soundseeder.speaker.SpeakerService;
import com.norrirex.android.soundseeder.speaker.StateListener;
import com.norrirex.android.soundseeder.speaker.TrackListener;
import com.norrirex.android.soundseeder.speaker.model.Track;
import com.norrirex.android.soundseeder.speaker.model.TrackInfo;

public class SpeakerMainActivity extends FragmentActivity implements
		DialogInterface.OnClickListener, ServiceConnection,
		AudioTrack.OnPlaybackPositionUpdateListener,
		View.OnClickListener, TrackListener, StateListener {
	/**
	 * Binding returned by bindService in onResume and handed back to unbindService in onPause. It
	 * is replaced on each resume.
	 */
	private ServiceBinding playbackSession;
	/**
	 * Last value accepted by setTrackInfo. It may become null, which UpdateTrackViewTask draws as
	 * the not-connected state.
	 */
	TrackInfo trackInfo = new TrackInfo();
	/**
	 * Stays -1 until onPeriodicNotification reads an AudioTrack's session id on Gingerbread or
	 * later. It is sent to the system equalizer panel.
	 */
	int audioSessionId = -1;
	/**
	 * Each dialog field stays null until that dialog is first built, and it is replaced only when
	 * the previous instance is not showing.
	 */
	AlertDialog deviceNameDialog = null;
	AlertDialog noWlanDialog = null;
	AlertDialog shutdownDialog = null;
	AlertDialog playerDialog = null;
	AlertDialog offsetInfoDialog = null;
	/**
	 * Built in onServiceConnected, so it stays null until the service first connects. The player
	 * dialog and its row handler read it.
	 */
	PlayerListAdapter playerAdapter;
	/**
	 * Set in onPlayerListUpdated and null until then. The dialog click handler reads its length.
	 */
	Track[] players;
	/**
	 * Created on the first periodic notification and reused after that.
	 */
	PlaybackProgressUpdater positionTask;
	CoverArtLoader coverLoader;
	TextView timeTick;
	ProgressBar progressBar;
	AdView adView;

	/**
	 * Equalizer animations, tinted with text_light. They are stopped at creation and on every
	 * play-state change.
	 */
	AnimationDrawable leftEqualizerAnim;
	AnimationDrawable rightEqualizerAnim;
	ImageView leftEqualizerIcon;
	ImageView rightEqualizerIcon;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initActionBar();
		getActionBar().setBackgroundDrawable(getResources().getDrawable(R.color.background_actionbar));
		getActionBar().setIcon(
				new ColorDrawable(getResources().getColor(
						android.R.color.transparent)));
		// The layout must be set before any findViewById call below, or those lookups return null.
		setContentView(R.layout.speaker_main_activity);

		((TextView) findViewById(R.id.playerselecttwspinner))
				.setOnClickListener(this);
		((ImageButton) findViewById(R.id.playerstatus))
				.setOnClickListener(this);
		this.timeTick = (TextView) findViewById(R.id.timetick);
		progressBar = ((ProgressBar) findViewById(R.id.progressBar));
		// Cover image cache named "covers", with 0.15 passed as its memory fraction.
		ImageCache cache = new ImageCache(this, "covers");
		cache.setMemoryFraction(0.15f);
		// The box drawable's intrinsic size sets the size the cover loader works with, and the
		// same drawable is the default cover.
		Drawable d = getResources().getDrawable(R.drawable.box);
		coverLoader = new CoverArtLoader(this, d.getIntrinsicWidth(),
				d.getIntrinsicHeight());
		coverLoader.setDefaultImage(R.drawable.box);
		coverLoader.attachTo(getSupportFragmentManager(), cache);
		// A single Toast is created with empty text and kept in the toast field.
		toast = Toast
				.makeText(getApplicationContext(), "", Toast.LENGTH_SHORT);
		adView = (AdView) findViewById(R.id.adView);
		adView.setAdListener(new AdVisibilityListener(this));
		leftEqualizerIcon = (ImageView) findViewById(R.id.eqLicon);
		leftEqualizerAnim = (AnimationDrawable) leftEqualizerIcon
				.getDrawable();
		rightEqualizerIcon = (ImageView) findViewById(R.id.eqRicon);
		rightEqualizerAnim = (AnimationDrawable) rightEqualizerIcon
				.getDrawable();
		// Both animations start stopped.
		leftEqualizerAnim.stop();
		rightEqualizerAnim.stop();
		leftEqualizerAnim.setColorFilter(getResources()
				.getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
		rightEqualizerAnim.setColorFilter(getResources()
				.getColor(R.color.text_light), PorterDuff.Mode.SRC_IN);
	}
	Toast toast;

	/**
	 * May be called off the UI thread; the toast work runs on the UI thread inside ShowToastTask.
	 */
	@Override
	public void showToast(String text, int duration) {
		runOnUiThread(new ShowToastTask(this, text, duration));
	}

	/**
	 * The action bar exists only from API 11, and getActionBar returns null when the theme has
	 * none, so both checks guard setTitle.
	 */
	@TargetApi(11)
	private void initActionBar() {
		if (Build.VERSION.SDK_INT >= 11) {
			ActionBar actionBar = getActionBar();
			if (actionBar != null) {
				actionBar.setTitle(R.string.app_name);
			}
		}
	}

	@Override
	protected void onStart() {

		super.onStart();
		// The rating prompt applies only when storeSource is Google or Amazon.
		if (SpeakerService.storeSource == StoreSource.Google
				|| SpeakerService.storeSource == StoreSource.Amazon) {
			RatingPrompt.init(this);
			RatingPrompt.showIfNeeded(this);
		}
	}

	/**
	 * Cover loading is unpaused and the service is bound again on every resume; onPause undoes
	 * both.
	 */
	@Override
	public void onResume() {
		super.onResume();
		coverLoader.setPaused(false);
		playbackSession = SpeakerControl.bindService(this, this);
		adView.resume();
	}

	/**
	 * Undoes onResume: cover loading is stopped and cancelled, the player listener is removed and
	 * the service is unbound.
	 */
	@Override
	public void onPause() {
		super.onPause();
		coverLoader.setActive(false);
		coverLoader.setPaused(true);
		coverLoader.cancelAll();
		SpeakerControl.clearPlayerListener();
		SpeakerControl.unbindService(playbackSession);
		adView.pause();
		// Forces the paused look: the button shows the play icon and the equalizer animations
		// stop.
		onPlayStateChanged(PlayState.Pause);
	}

	@Override
	protected void onDestroy() {
		coverLoader.destroy();
		adView.destroy();
		super.onDestroy();
	}

	/**
	 * The service is stopped only when nothing is playing, so playback that is running carries on
	 * after the screen is left.
	 */
	@Override
	public void onBackPressed() {
		if (!SpeakerControl.isPlaying()) {
			SpeakerControl.stopService();
		}
		super.onBackPressed();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Equalizer entry (id 9087) only when a system effect panel exists
		Intent intent = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
		if (getPackageManager().resolveActivity(intent, 0) != null) {
			MenuItem item = menu.add(0, 9087, 90, R.string.equalizer);
			item.setIcon(R.drawable.action_settings_d);
		}
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_sync:
			SpeakerControl.resetStreamer();
			return true;
		case R.id.menu_settings:
			

			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		case R.id.help:
			Intent browseIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.speakerapp.example/help"));
			startActivity(browseIntent);
			return true;
		case R.id.share_soundseeder:
			Intent sendIntent = new Intent();
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(Intent.EXTRA_TEXT, "Soundseeder - The Wireless Audio System Application: http://www.speakerapp.example");
			sendIntent.setType("text/plain");
			startActivity(sendIntent);
			return true;
		// Matches the id added in onCreateOptionsMenu. audioSessionId is still -1 if no periodic
		// notification has arrived yet.
		case 9087:
			Intent intent1 = new Intent(AudioEffect.ACTION_DISPLAY_AUDIO_EFFECT_CONTROL_PANEL);
			intent1.putExtra(AudioEffect.EXTRA_AUDIO_SESSION, audioSessionId);
			startActivityForResult(intent1, 0);
			return true;
		case R.id.shutdown_soundseeder:
			showShutdownDialog();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Synchronized so that the comparison and the assignment are not interleaved with another
	 * call. A null value always triggers a redraw. An equal TrackInfo is ignored, so the same
	 * track reported twice redraws only once.
	 */
	@Override
	public synchronized void setTrackInfo(final TrackInfo t) {
		if (t == null || !t.equals(this.trackInfo)) {
			this.trackInfo = t;
			runOnUiThread(new UpdateTrackViewTask(this));
		}
	}

	@Override
	public void onPlayerChanged(Track player, boolean stopped) {
		// stopped becomes the task's skipOffsetInfo, so the offset info dialog can appear only
		// when the change is not a stop.
		runOnUiThread(new UpdatePlayerLabelTask(this, player, stopped));
	}

	/**
	 * getAudioSessionId needs API 9, hence the Gingerbread check and the lint suppression.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPeriodicNotification(AudioTrack track) {
		if (DeviceInfo.isGingerbreadOrLater()
				&& this.audioSessionId != track.getAudioSessionId()) {

			this.audioSessionId = track.getAudioSessionId();
		}
		// The updater is created once and reused. It is attached and posted only while no run is
		// pending.
		if (positionTask == null) {
			positionTask = new PlaybackProgressUpdater(this);
		}
		if (!positionTask.isPending()) {
			positionTask.attachTrack(track);
			runOnUiThread(positionTask);
		}
	}

	@Override
	public void onMarkerReached(AudioTrack audioTrack) {
	}

	/**
	 * Returning this routes the AudioTrack's periodic callbacks to onPeriodicNotification.
	 */
	@Override
	public AudioTrack.OnPlaybackPositionUpdateListener getPositionListener() {
		return this;
	}

	/**
	 * The animations are stopped on the calling thread, while the button icon is updated on the UI
	 * thread. onPause also calls this method.
	 */
	@Override
	public void onPlayStateChanged(final PlayState status) {
		leftEqualizerAnim.stop();
		rightEqualizerAnim.stop();
		runOnUiThread(new UpdatePlayButtonTask(this, status));
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		// A null IP address is taken to mean no usable network, so the user is offered the
		// settings screens.
		if (SpeakerControl.getIpAddress() == null) {
			showNoWlanDialog();
		}
		if (SpeakerControl.isNewUuid()) {
			showDeviceNameDialog();
		}
		SpeakerControl.setListListener(this);
		SpeakerControl.setPlayerListener(this);
		// Rebuilt on every connection.
		this.playerAdapter = new PlayerListAdapter(this);
		// Ads are requested only for non-premium users on Gingerbread or later.
		if (!SpeakerControl.isPremium() && DeviceInfo.isGingerbreadOrLater()) {
			adView.loadAd(new AdRequest.Builder().addKeyword("Music").build());
		}

		// Release notes appear when checkVersionChanged reports true; the update info follows when
		// consumeFirstRun reports true.
		if (SpeakerControl.checkVersionChanged()) {
			createReleaseNotesDialog().show();

		}
		if (SpeakerControl.consumeFirstRun()) {
			showUpdateInfo();
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName arg0) {
	}

	/**
	 * Prefilled with the current device name. Repeated connections do not stack a second copy
	 * while one is showing.
	 */
	private void showDeviceNameDialog() {
		if (this.deviceNameDialog == null || !this.deviceNameDialog.isShowing()) {
			this.deviceNameDialog = new AlertDialog.Builder(this).create();
			final EditText t = new EditText(this);
			t.setSingleLine();
			t.setText(SpeakerControl.getDeviceName());
			this.deviceNameDialog.setTitle(getString(R.string.devname_title));
			this.deviceNameDialog
					.setMessage(getString(R.string.devname_dialog));
			this.deviceNameDialog.setView(t);
			this.deviceNameDialog.setButton(DialogInterface.BUTTON_POSITIVE,
					getString(android.R.string.ok),
					new DeviceNameClickListener(this, t));
			this.deviceNameDialog.show();
		}
	}

	/**
	 * Offers three buttons: close, hotspot settings and Wi-Fi settings. The two settings listeners
	 * dismiss the dialog only after the settings screen opens.
	 */
	public void showNoWlanDialog() {
		if (this.noWlanDialog == null || !this.noWlanDialog.isShowing()) {
			this.noWlanDialog = new AlertDialog.Builder(this).create();
			this.noWlanDialog.setTitle(getString(R.string.nowlan_title));
			this.noWlanDialog
					.setMessage(getString(R.string.nowlan_please_connect));
			this.noWlanDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(R.string.close), new NoWlanCloseListener(this));
			this.noWlanDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.nowlan_configure_hotspot),
					new WirelessSettingsListener(this));
			this.noWlanDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.nowlan_configure_wifi),
					new WifiSettingsListener(this));
			runOnUiThread(new ShowPrimaryDialogTask(this));
		}
	}

	/**
	 * "Yes" sits in the negative slot and goes to ResetOnConfirmListener; "no" sits in the
	 * positive slot and goes to DismissConfirmListener.
	 */
	public void showShutdownDialog() {
		if (this.shutdownDialog == null || !this.shutdownDialog.isShowing()) {
			this.shutdownDialog = new AlertDialog.Builder(this).create();
			this.shutdownDialog.setTitle(getString(R.string.shutdown_title));
			this.shutdownDialog.setMessage(getString(R.string.shutdown_msg));
			this.shutdownDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(android.R.string.yes),
					new ResetOnConfirmListener(this));
			this.shutdownDialog.setButton(AlertDialog.BUTTON_POSITIVE,
					getString(android.R.string.no),
					new DismissConfirmListener(this));
			runOnUiThread(new ShowConfirmDialogTask(this));
		}
	}

	public void showPlayerDialog() {
		// sendHello runs on every call, even when the dialog is already open.
		SpeakerControl.sendHello();
		if (this.playerDialog == null || !this.playerDialog.isShowing()) {
			this.playerDialog = new AlertDialog.Builder(this).setAdapter(
					playerAdapter, this).create();
			this.playerDialog.setTitle(getString(R.string.selectplayer));
			this.playerDialog.setButton(AlertDialog.BUTTON_NEUTRAL,
					getString(R.string.searchplayer), new NoOpClickListener(this));
			this.playerDialog.setButton(AlertDialog.BUTTON_NEGATIVE,
					getString(R.string.help),
					new HelpListener(this));
			// runOnUiThread runs the task at once when it is already on the UI thread, so the
			// dialog is shown before getButton reads its neutral button.
			runOnUiThread(new ShowTertiaryDialogTask(this));
			Button b = playerDialog.getButton(DialogInterface.BUTTON_NEUTRAL);
			// Setting the button's own click listener replaces the dialog's default handling,
			// which would dismiss the dialog. The search button therefore keeps it open.
			b.setOnClickListener(new PlayButtonClickListener(this, b));
			
		}

	}

	@Override
	public void onPlayerListUpdated() {
		// Takes a snapshot of the device list; the adapter is notified on the UI thread.
		players = SpeakerControl.getDevices();

		runOnUiThread(new NotifyAdapterTask(this));
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		// A tap on row 0 is ignored when the player list is empty. Any other row goes to
		// connectTo.
		if (dialog.equals(playerDialog) && (which != 0
				|| players.length != 0)) {
			// Because which != 0 is tested first, players is read only for row 0.
			SpeakerControl.connectTo(playerAdapter
					.getPlayer(which));
		}
	}

	@Override
	public void onClick(View v) {
		// The player label opens the selection dialog; the status button toggles playback.
		if (v.getId() == R.id.playerselecttwspinner) {
			showPlayerDialog();
		} else if (v.getId() == R.id.playerstatus) {
			SpeakerControl.togglePlayback();
		}
	}

	final void showOffsetInfo() {
		// A stored true under "showOffsetInfo" suppresses the dialog; the default false lets it
		// show.
		if (!getPreferences(Context.MODE_PRIVATE).getBoolean("showOffsetInfo", false)) {
			if (this.offsetInfoDialog == null
					|| !this.offsetInfoDialog.isShowing()) {
				// The theme wrapper makes the inflated checkbox layout and the builder use
				// DialogBaseTheme.
				ContextThemeWrapper context = new ContextThemeWrapper(this,
						R.style.DialogBaseTheme);
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				LayoutInflater li = LayoutInflater.from(context);
				View v = li.inflate(R.layout.checkbox_dialog, null);
				CheckBox check = (CheckBox) v.findViewById(R.id.skip);
				builder.setView(v);
				builder.setTitle(getString(R.string.offset_info_title));
				builder.setMessage(Html
						.fromHtml(getString(R.string.offset_info_html)));
				builder.setPositiveButton(R.string.close,
						new OffsetInfoCheckListener(this, check));
				builder.setNegativeButton(R.string.menu_settings,
						new OpenSettingsListener(this));
				// show() both builds and displays the dialog, and the result is kept for the
				// isShowing check.
				this.offsetInfoDialog = builder.show();
			}
		}
	}

	/**
	 * Called after the shutdown dialog has stopped the service: the screen ends too.
	 */
	final void onServiceStopped() {
		finish();
	}

	@Override
	public void setAdVisibility(boolean hideAds) {
		// Ad visibility changes are applied on the UI thread.
		runOnUiThread(new UpdateAdVisibilityTask(this, hideAds));
	}

	/**
	 * The dialog is built but not shown; the caller shows it. The WebView loads the bundled
	 * release_notes.html asset.
	 */
	public AlertDialog createReleaseNotesDialog() {
		WebView wv = new WebView(this);
		wv.loadUrl("file:///android_asset/release_notes.html");
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this)
				.setTitle(R.string.release_notes).setView(wv)
				.setPositiveButton(android.R.string.ok,
						new DismissNeutralListener(this));
		// The rating button is added only for Google or Amazon builds.
		if (SpeakerService.storeSource == StoreSource.Google
				|| SpeakerService.storeSource == StoreSource.Amazon) {
			alertDialogBuilder.setNegativeButton("Rate App",
					new RateAppMainListener(this));
		}
		AlertDialog dialog = alertDialogBuilder.create();
		return dialog;
	}

	private void showUpdateInfo() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		LayoutInflater li = LayoutInflater.from(this);
		View v = li.inflate(R.layout.checkbox_dialog, null);
		CheckBox check = (CheckBox) v.findViewById(R.id.skip);
		builder.setView(v);
		builder.setTitle(getString(R.string.update_info_title));
		// Any store other than Google gets the Amazon text.
		builder.setMessage(Html
				.fromHtml(getString(SpeakerService.storeSource == StoreSource.Google ? R.string.update_info_html_google
						: R.string.update_info_html_amazon)));
		builder.setPositiveButton(android.R.string.ok,
				new UpdateInfoCheckListener(this, check));
		// The dialog shows only when the "showUpdateInfo" flag is not true and the device is on
		// Jelly Bean or later, although the builder is set up either way.
		if (!getPreferences(Context.MODE_PRIVATE).getBoolean("showUpdateInfo", false) && DeviceInfo.isJellyBeanOrLater()) {
			AlertDialog dialog = builder.show();
			// The message view exists only after show(). LinkMovementMethod is what makes the
			// links in the HTML text respond to taps.
			TextView messageView = (TextView)dialog.findViewById(android.R.id.message);
	        messageView.setMovementMethod(LinkMovementMethod.getInstance());
	        messageView.setLinksClickable(true);
		}
		
	}
}
