// Stand-in for the obfuscated compat action bar: b(Drawable) sets the background, a(Drawable) the icon.
package android.support.v7.a;

import android.app.ActionBar;
import android.graphics.drawable.Drawable;

public class a {
	private final ActionBar actionBar;

	a(ActionBar actionBar) {
		this.actionBar = actionBar;
	}

	public void b(Drawable background) {
		actionBar.setBackgroundDrawable(background);
	}

	public void a(Drawable icon) {
		actionBar.setIcon(icon);
	}
}
