/*
 * An adapter that opens the interstitial creative in InterstitialLandscapeActivity through
 * FullScreenActivity.
 */
package com.telveza.ads.ad.mediation.adapters.internal;

import android.content.Context;

import com.telveza.ads.activities.FullScreenActivity;
import com.telveza.ads.activities.interstitial.InterstitialLandscapeActivity;
import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.mediation.MediationRequest;
import com.telveza.ads.ad.models.Ad;

/**
 * An HTML interstitial, shown in InterstitialLandscapeActivity.
 */
public class InterstitialAdapter extends AdNetworkAdapter {

    public InterstitialAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl) {
        super(context, ad, adParameters, adControl);
    }

    @Override
    public void show() {
        // The request, the type interstitial and the fetched adData are passed along, so show
        // belongs after a successful load, which is where adData is set.
        FullScreenActivity.show(context, InterstitialLandscapeActivity.class, new MediationRequest(adParameters, ad), "interstitial", adData);
        // The control hears of the show as soon as FullScreenActivity.show returns, not when the
        // user sees the page.
        adControl.onAdShow(this);
    }
}
