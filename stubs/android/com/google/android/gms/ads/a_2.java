// Stand-in for the ad network's listener: a() loaded, c() closed, a(int) failed. Does nothing itself.
package com.google.android.gms.ads;

public class a_2 {
	public void a() {
	}

	public void c() {
	}

	public void a(int errorCode) {
	}
}
