/*
 * An adapter for native ads that, when showing, hands the fetched text and the ad to the game's
 * NativeListener instead of drawing anything.
 */
package com.telveza.ads.ad.mediation.adapters.internal;

import android.content.Context;

import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.models.Ad;

/**
 * Native ads: the server's JSON array, handed to the game's listener, which shows them itself.
 */
public class NativeAdapter extends AdNetworkAdapter {

    private final SDKManager.NativeListener nativeListener;

    public NativeAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl, SDKManager.NativeListener nativeListener) {
        super(context, ad, adParameters, adControl);
        this.nativeListener = nativeListener;
    }

    @Override
    public void show() {
        // Unlike the banner, interstitial and video adapters, this adapter does not call
        // adControl.onAdShow, so the control hears no show event from here.
        nativeListener.onCompleted(adData, ad);
    }
}
