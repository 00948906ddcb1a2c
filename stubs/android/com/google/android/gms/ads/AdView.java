// Stand-in for the ad network's banner view. There is no ad network here: a load reports success to the listener at
// once, and the listener alone changes the view's visibility. The view shows a plain placeholder.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class AdView extends TextView {
	private a_2 listener;
	private boolean paused;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Sets the listener. */
	public void a(a_2 listener) {
		this.listener = listener;
	}

	/** Loads an ad for the request. */
	public void a(c request) {
		if (listener != null && !paused) {
			listener.a();
		}
	}

	/** Resumes. */
	public void a() {
		paused = false;
	}

	/** Pauses. */
	public void b() {
		paused = true;
	}

	/** Destroys. */
	public void d() {
		listener = null;
	}
}
