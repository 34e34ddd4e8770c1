/*
 * Public entry of the SDK, offering factories for the video and interstitial controls, a one-shot
 * native ad load, and the app wall opened in the browser. Each ad path builds AdParameters through
 * parameters, which sets the ad type on a default-placement request. Those parameters go to a
 * LockingAdControl whose getAdapter picks the adapter for the networks the server returns. Results
 * reach the caller through AdListener or NativeListener.
 */
package com.telveza.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.AdParametersBuilder;
import com.telveza.ads.ad.AdSize;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.mediation.LockingAdControl;
import com.telveza.ads.ad.mediation.adapters.internal.NativeAdapter;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.net.ServerApi;
import com.telveza.ads.utils.Logger;

/**
 * The SDK's entry: the ad controls, native ads and the app wall.
 */
public class SDKManager {

    private static final String TAG = SDKManager.class.getSimpleName();

    /**
     * Callbacks from an AdControl. onGetReward has a default that only logs, so overriding it is
     * optional.
     */
    public abstract static class AdListener {
        public abstract void onAdFailedToLoad(String message, AdControl adControl);

        public abstract void onAdLoaded(AdControl adControl);

        public void onGetReward(AdControl adControl, boolean isVideoCompleted) {
            Logger.debug(TAG, "onGetReward " + isVideoCompleted);
        }
    }

    public interface NativeListener {
        void onCompleted(String text, Ad ad);

        void onFailed(Throwable e);
    }

    public static AdControl createVideoAd(Activity activity, AdListener adListener) {
        return new RewardedVideo(adListener, activity);
    }

    public static AdControl createInterstitialAd(Activity activity, AdListener adListener) {
        return new Interstitial(adListener, activity);
    }

    /** Asks for native ads; the listener gets the server's JSON array of them. */
    public static void loadNativeAds(Activity activity, final NativeListener nativeListener, AdSize adSize) {
        // The native path shows the ad as soon as it loads, which hands the data to nativeListener
        // through NativeAdapter.show. A load failure reaches the listener as an Exception carrying
        // the message.
        AdListener adListener = new AdListener() {
            @Override
            public void onAdFailedToLoad(String message, AdControl adControl) {
                nativeListener.onFailed(new Exception(message));
            }

            @Override
            public void onAdLoaded(AdControl adControl) {
                adControl.showAd();
            }
        };
        // This method keeps no reference to the anonymous control, and preloadAd starts the
        // request at once.
        new LockingAdControl(adListener, activity, parameters(activity, "native")) {
            @Override
            protected AdNetworkAdapter getAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl) {
                return new NativeAdapter(context, ad, adParameters, adControl, nativeListener);
            }
        }.preloadAd();
    }

    /** Opens the ad server's app wall page for the placement in the browser. */
    public static void showIncentAppWall(Activity activity, boolean testMode, String placement, boolean fullScreen,
                                         String currencyName, float currencyRate) {
        // The rate is appended as Java's float text, for example 1.5, without encoding, while
        // placement, currency name and package are encoded.
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(ServerApi.url("/wall?placement=" + ServerApi.encode(placement)
                + "&currency=" + ServerApi.encode(currencyName) + "&rate=" + currencyRate
                + "&package=" + ServerApi.encode(activity.getPackageName())))));
    }

    /**
     * Each call builds fresh parameters with placement default and step 0, then sets adType, which
     * the options request sends as its type.
     */
    static AdParameters parameters(Activity activity, String adType) {
        AdParameters adParameters = AdParametersBuilder.createTypicalBuilder(activity).build();
        adParameters.adType = adType;
        return adParameters;
    }
}
