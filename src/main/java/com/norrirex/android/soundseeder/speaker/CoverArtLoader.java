/*
 * Loads cover bitmaps into ImageViews. A cache hit shows at once; otherwise the default image
 * shows and a CoverLoadTask runs on a single background thread, fetching from the current player
 * over HTTP and posting a ShowCoverTask to the main looper. Each task copies generation when it is
 * built, so cancelAll drops queued and in-flight work by bumping the counter, without touching the
 * executor. While paused, new loads wait in held and are submitted in order on resume. attachTo
 * must run before loadCover, because cache stays null until then, and destroy sets it to null
 * again.
 */
package com.norrirex.android.soundseeder.speaker;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.norrirex.android.cache.ImageCache;
import com.norrirex.android.soundseeder.speaker.model.Track;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Shows the current player's cover for a key in an ImageView. Covers are fetched over HTTP from
 * the player, scaled to the loader's size and kept in an ImageCache.
 */
public class CoverArtLoader {

	static final int COVER_PORT = 42442;
	static final String TAG = "CoverArtLoader";

	final Resources resources;
	final int width;
	final int height;
	/**
	 * ShowCoverTask runs through this handler, so the cache and the views are changed on the UI
	 * thread.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * With one thread, covers load one at a time in request order.
	 */
	final ExecutorService executor = Executors.newSingleThreadExecutor();
	// loads held back while paused
	final ArrayList<Runnable> held = new ArrayList<Runnable>();
	// bumped to drop all work started before
	volatile int generation;
	ImageCache cache;
	int defaultImage;
	boolean paused;

	public CoverArtLoader(Context context, int width, int height) {
		this.resources = context.getResources();
		this.width = width;
		this.height = height;
	}

	public void setDefaultImage(int resId) {
		defaultImage = resId;
	}

	/** Uses the cache kept by the retained fragment, or gives it this one. */
	public void attachTo(FragmentManager fm, ImageCache cache) {
		// The retained fragment outlives activity re-creation, so the first cache it was given
		// stays in use and any later argument is ignored.
		CoverCacheFragment f = (CoverCacheFragment) fm.findFragmentByTag(TAG);
		if (f == null) {
			f = new CoverCacheFragment();
			fm.beginTransaction().add(f, TAG).commitAllowingStateLoss();
		}
		if (f.cache == null) {
			f.cache = cache;
		}
		this.cache = f.cache;
	}

	public void setPaused(boolean paused) {
		this.paused = paused;
		// Held loads are submitted in the order they were requested, then dropped from the list.
		if (!paused) {
			for (Runnable r : held) {
				executor.execute(r);
			}
			held.clear();
		}
	}

	/** An inactive loader drops its pending work; later requests run as usual. */
	public void setActive(boolean active) {
		if (!active) {
			cancelAll();
		}
	}

	public void cancelAll() {
		// Tasks built before this point no longer match and stop at their next check, before
		// fetching or before showing.
		generation++;
		held.clear();
	}

	public void destroy() {
		cancelAll();
		// Discards queued tasks and interrupts the one that is running.
		executor.shutdownNow();
		cache = null;
	}

	/** Shows the cover for key in view; a null key or a failed load shows the default image. */
	public void loadCover(String key, ImageView view, boolean fadeIn) {
		// a view shows only its latest request
		view.setTag(key);
		Bitmap bitmap = key == null ? null : cache.get(key);
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
			return;
		}
		// Set while loading, so a reused view never keeps the cover of its previous key.
		view.setImageResource(defaultImage);
		if (key == null) {
			return;
		}
		CoverLoadTask load = new CoverLoadTask(this, key, view, fadeIn);
		if (paused) {
			held.add(load);
		} else {
			executor.execute(load);
		}
	}

	Bitmap fetch(String key) throws IOException {
		Track player = SpeakerControl.getCurrentPlayer();
		if (player == null) {
			return null;
		}
		// The key is URL-encoded into the path, so a key with spaces or slashes stays a single
		// path segment.
		HttpURLConnection c = (HttpURLConnection) new URL("http://" + player.getAddress() + ":"
				+ COVER_PORT + "/cover/" + URLEncoder.encode(key, "UTF-8")).openConnection();
		try {
			c.setConnectTimeout(5000);
			c.setReadTimeout(5000);
			// Any status other than 200 counts as no cover, the same as having no player.
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			InputStream in = c.getInputStream();
			byte[] buf = new byte[8192];
			for (int n; (n = in.read(buf)) > 0;) {
				out.write(buf, 0, n);
			}
			byte[] data = out.toByteArray();
			// sample down by powers of two while still at least the wanted size, then scale
			BitmapFactory.Options o = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixels.
			o.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, o);
			o.inSampleSize = 1;
			// Worked example: for a 1000x800 image and a 200x200 target, the sizes 500x400 and
			// 250x200 pass, 125 fails on width, so the sample size ends at 4 and the image decodes
			// at 250x200 before the final scale.
			while (o.outWidth / (o.inSampleSize * 2) >= width
					&& o.outHeight / (o.inSampleSize * 2) >= height) {
				o.inSampleSize *= 2;
			}
			o.inJustDecodeBounds = false;
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length, o);
			// decodeByteArray returns null for data it cannot decode; the scale stretches to width
			// x height without keeping the aspect ratio.
			return b == null ? null : Bitmap.createScaledBitmap(b, width, height, true);
		} finally {
			c.disconnect();
		}
	}
}
