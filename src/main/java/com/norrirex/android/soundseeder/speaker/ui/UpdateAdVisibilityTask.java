package com.norrirex.android.soundseeder.speaker.ui;

import android.view.View;

import com.google.android.gms.ads.AdRequest;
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
    	// Ads stay hidden when asked or before Gingerbread. Otherwise the ad loads only
    	// while the view is GONE.
    	if (this.hideAds || !DeviceInfo.isGingerbreadOrLater()) {
    		activity.adView.setVisibility(View.GONE);
    	}
    	else if (activity.adView.getVisibility() == View.GONE) {
            activity.adView.loadAd(new AdRequest.Builder().addKeyword("Music").build());
    	}
    }
}
