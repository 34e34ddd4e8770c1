/*
 * The rewarded video control is a LockingAdControl built with ad type video and the default
 * placement. Each network gets a VideoAdapter, which plays it full screen.
 */
package com.telveza.ads;

import android.app.Activity;
import android.content.Context;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.mediation.LockingAdControl;
import com.telveza.ads.ad.mediation.adapters.internal.VideoAdapter;
import com.telveza.ads.ad.models.Ad;

/**
 * The rewarded video ad.
 */
public class RewardedVideo extends LockingAdControl {

    /**
     * Package-private, so apps get an instance through SDKManager.createVideoAd.
     */
    RewardedVideo(SDKManager.AdListener adListener, Activity activity) {
        super(adListener, activity, SDKManager.parameters(activity, "video"));
    }

    @Override
    protected AdNetworkAdapter getAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl) {
        return new VideoAdapter(context, ad, adParameters, adControl);
    }
}
