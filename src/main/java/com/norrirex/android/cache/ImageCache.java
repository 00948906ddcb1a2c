/*
 * Wraps an LruCache of bitmaps whose capacity and entry sizes are both counted in KB.
 * setMemoryFraction must run before get or put, since only it creates the cache.
 */
package com.norrirex.android.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Memory cache of bitmaps by key, least recently used first out. Sizes are in KB.
 */
public class ImageCache {

	LruCache<String, Bitmap> memory;

	public ImageCache(Context context, String name) {
	}

	/** Makes the cache hold up to the given share of the heap; what it held is dropped. */
	public void setMemoryFraction(float fraction) {
		memory = new LruCache<String, Bitmap>(Math.round(fraction
				* Runtime.getRuntime().maxMemory() / 1024)) {
			@Override
			protected int sizeOf(String key, Bitmap value) {
				// Rounds up, so a 40000-byte bitmap counts as 40 KB and any non-empty bitmap
				// counts at least 1.
				return (value.getByteCount() + 1023) / 1024;
			}
		};
	}

	public Bitmap get(String key) {
		return memory.get(key);
	}

	public void put(String key, Bitmap bitmap) {
		memory.put(key, bitmap);
	}
}
