/*
 * Runs on the main looper after a fetch: it caches the bitmap unless the fetch failed or was
 * cancelled, then shows it only if the view's tag still equals the key.
 */
package com.norrirex.android.soundseeder.speaker;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;

/** Caches a fetched cover and shows it, fading in, if its view still asks for it. */
class ShowCoverTask implements Runnable {

	final CoverLoadTask load;
	final Bitmap bitmap;

	ShowCoverTask(CoverLoadTask load, Bitmap bitmap) {
		this.load = load;
		this.bitmap = bitmap;
	}

	@Override
	public void run() {
		CoverArtLoader loader = load.loader;
		if (bitmap == null || load.gen != loader.generation) {
			return;
		}
		// Cached before the tag check, so a cover fetched for a view that has moved on still
		// serves the next request for its key.
		loader.cache.put(load.key, bitmap);
		if (!load.key.equals(load.view.getTag())) {
			return;
		}
		if (load.fadeIn) {
			TransitionDrawable td = new TransitionDrawable(new Drawable[] {
					loader.resources.getDrawable(loader.defaultImage),
					new BitmapDrawable(loader.resources, bitmap) });
			load.view.setImageDrawable(td);
			td.startTransition(200);
		} else {
			load.view.setImageBitmap(bitmap);
		}
	}
}
