package com.norrirex.android.soundseeder.speaker.ui;

import android.view.View;

import com.norrirex.android.device.DeviceInfo;

class UpdateAdVisibilityTask implements Runnable {
	final SpeakerMainActivity activity;
    final boolean hideAds;

    UpdateAdVisibilityTask(SpeakerMainActivity pActivity, boolean pHideAds) {
        this.activity = pActivity;
    	this.hideAds = pHideAds;
    }

    @Override
    public void run() {
    	// Ads stay hidden when asked or before Gingerbread. Otherwise the adView call runs only
    	// while the view is GONE.
    	if (this.hideAds || !DeviceInfo.isGingerbreadOrLater()) {
    		activity.adView.setVisibility(View.GONE);
    	}
    	else if (activity.adView.getVisibility() == View.GONE) {
            activity.adView.a(new com.google.android.gms.ads.f().a("Music").a());
    	}
    }
}
