// Stand-in for the ad network's listener: it hears that an ad loaded, closed or failed to load. Does nothing itself.
package com.google.android.gms.ads;

public class AdListener {
	public void onAdLoaded() {
	}

	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}
}
