package com.norrirex.android.soundseeder.speaker.ui;

import android.view.View;

import com.google.android.gms.ads.AdListener;

/**
 * Each override calls super first. After that, a loaded ad shows the ad view, while a closed or
 * failed one hides it.
 */
class AdVisibilityListener extends AdListener {
	final SpeakerMainActivity activity;

	AdVisibilityListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void onAdLoaded() {
		super.onAdLoaded();
    	activity.adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAdClosed() {
		super.onAdClosed();
		activity.adView.setVisibility(View.GONE);
	}
	
	@Override
	public void onAdFailedToLoad(int errorCode) {
		super.onAdFailedToLoad(errorCode);
		activity.adView.setVisibility(View.GONE);
	}
}
