// Stand-in for the obfuscated compat activity base class, which no registry serves: a FragmentActivity whose a()
// hands out the platform action bar.
package android.support.v7.a;

import android.support.v4.app.FragmentActivity;

public class u extends FragmentActivity {

	public a a() {
		return new a(getActionBar());
	}
}
