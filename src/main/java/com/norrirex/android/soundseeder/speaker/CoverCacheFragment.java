/*
 * A headless fragment with setRetainInstance, whose instance and cache field survive configuration
 * changes; CoverArtLoader finds it by its tag.
 */
package com.norrirex.android.soundseeder.speaker;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.norrirex.android.cache.ImageCache;

/** Keeps the cover cache across the activity's re-creation. */
public class CoverCacheFragment extends Fragment {

	ImageCache cache;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setRetainInstance(true);
	}
}
