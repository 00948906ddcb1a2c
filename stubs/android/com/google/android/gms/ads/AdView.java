// Stand-in for the ad network's banner view. There is no ad network here: a load reports success to the listener at
// once, and the listener alone changes the view's visibility. The view shows a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	private AdListener listener;
	private boolean paused;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Succeeds synchronously; the real AdView fetches over the network and reports later.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null && !paused) {
			listener.onAdLoaded();
		}
	}

	public void resume() {
		paused = false;
	}

	public void pause() {
		paused = true;
	}

	public void destroy() {
		listener = null;
	}
}
