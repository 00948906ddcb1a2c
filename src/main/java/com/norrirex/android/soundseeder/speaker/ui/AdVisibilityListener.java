package com.norrirex.android.soundseeder.speaker.ui;

import android.view.View;

import com.google.android.gms.ads.a_2;

/**
 * Each override calls super first. After that, a() shows the ad view, while c() and a(int) hide
 * it.
 */
class AdVisibilityListener extends a_2 {
	final SpeakerMainActivity activity;

	AdVisibilityListener(SpeakerMainActivity pActivity) {
		this.activity = pActivity;
	}

	@Override
	public void a() {
		super.a();
    	activity.adView.setVisibility(View.VISIBLE);
	}

	@Override
	public void c() {
		super.c();
		activity.adView.setVisibility(View.GONE);
	}
	
	@Override
	public void a(int i) {
		super.a(i);
		activity.adView.setVisibility(View.GONE);
	}
}
