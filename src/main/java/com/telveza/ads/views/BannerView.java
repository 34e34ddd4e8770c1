/*
 * A transparent ad WebView that loads its own banner. Each loadAd call sets the ad type to banner,
 * keeps the parameters, and starts a fresh LockingAdControl. That control's BannerAdapter draws
 * the fetched HTML into this view. A successful load is shown at once, a failure is only logged,
 * and setParams behaves exactly like loadAd.
 */
package com.telveza.ads.views;

import android.app.Activity;
import android.content.Context;

import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.mediation.LockingAdControl;
import com.telveza.ads.ad.mediation.adapters.internal.BannerAdapter;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.utils.Logger;
import com.telveza.ads.utils.web.AdWebView;

/**
 * A banner ad: loadAd asks the ad server for a banner and shows its HTML here.
 */
public class BannerView extends AdWebView {

    private final Activity activity;
    private AdParameters adParameters;

    public BannerView(Activity activity) {
        // The view has no touch listener and a transparent background.
        super(activity, null, true);
        this.activity = activity;
    }

    /** New parameters (the game's new step): the banner loads again with them. */
    public void setParams(AdParameters adParameters) {
        // Nothing locks between calls, and each call builds a new control. Two quick calls can
        // therefore both load, and whichever adapter shows last leaves its page in the view.
        loadAd(adParameters);
    }

    public void loadAd(AdParameters adParameters) {
        // The caller's object is changed in place, so its adType stays banner afterwards.
        adParameters.adType = "banner";
        this.adParameters = adParameters;
        SDKManager.AdListener adListener = new SDKManager.AdListener() {
            @Override
            public void onAdFailedToLoad(String message, AdControl adControl) {
                Logger.debug(BannerView.class.getSimpleName(), "no banner: " + message);
            }

            @Override
            public void onAdLoaded(AdControl adControl) {
                adControl.showAd();
            }
        };
        // This view keeps no reference to the new control, and preloadAd starts its request right
        // away.
        new LockingAdControl(adListener, activity, this.adParameters) {
            @Override
            protected AdNetworkAdapter getAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl) {
                return new BannerAdapter(context, ad, adParameters, adControl, BannerView.this);
            }
        }.preloadAd();
    }
}
