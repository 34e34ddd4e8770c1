/*
 * The interstitial control is a LockingAdControl built with ad type interstitial and the default
 * placement. Each waterfall network gets an InterstitialAdapter, which shows the creative full
 * screen.
 */
package com.telveza.ads;

import android.app.Activity;
import android.content.Context;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.mediation.LockingAdControl;
import com.telveza.ads.ad.mediation.adapters.internal.InterstitialAdapter;
import com.telveza.ads.ad.models.Ad;

/**
 * The interstitial ad: an HTML page over the game.
 */
public class Interstitial extends LockingAdControl {

    /**
     * Package-private, so apps get an instance through SDKManager.createInterstitialAd.
     */
    Interstitial(SDKManager.AdListener adListener, Activity activity) {
        super(adListener, activity, SDKManager.parameters(activity, "interstitial"));
    }

    @Override
    protected AdNetworkAdapter getAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl) {
        return new InterstitialAdapter(context, ad, adParameters, adControl);
    }
}
