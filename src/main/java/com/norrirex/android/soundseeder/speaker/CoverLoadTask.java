/*
 * Built by CoverArtLoader, it records the loader's generation, skips itself if a cancel has come
 * since, fetches the cover and hands the result to the main looper.
 */
package com.norrirex.android.soundseeder.speaker;

import android.graphics.Bitmap;
import android.widget.ImageView;

import java.io.IOException;

/** Fetches one cover off the UI thread and shows it on the main looper. */
class CoverLoadTask implements Runnable {

	final CoverArtLoader loader;
	final String key;
	final ImageView view;
	final boolean fadeIn;
	final int gen;

	CoverLoadTask(CoverArtLoader loader, String key, ImageView view, boolean fadeIn) {
		this.loader = loader;
		this.key = key;
		this.view = view;
		this.fadeIn = fadeIn;
		this.gen = loader.generation;
	}

	@Override
	public void run() {
		if (gen != loader.generation) {
			return;
		}
		Bitmap b = null;
		try {
			b = loader.fetch(key);
		} catch (IOException e) {
		}
		// Posted even when b is null; in that case ShowCoverTask does nothing.
		loader.handler.post(new ShowCoverTask(this, b));
	}
}
