/*
 * Bridges ad calls from Unity to the ad SDK. The init methods create the video, interstitial,
 * banner and native ad objects and keep them in fields. Load callbacks report status back through
 * UnitySendMessage to the "ADSDK" object. The static isFSReady flag links the interstitial's
 * onAdLoaded to show, so each load allows at most one interstitial display.
 */
package sdk.ad;

import android.util.Log;

import com.facebook.ads.AudienceNetworkAds;
import com.telveza.ads.ExternalAnalyticsManager;
import com.telveza.ads.Interstitial;
import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.mediation.AdControl;
import com.unity3d.player.UnityPlayer;

import java.util.Hashtable;
import java.util.Map;

import ocean.nomad.survival.simulator.UnityPlayerActivity;

import sdk.UnityReflection;

public class AdvertiseProxy {
	@UnityReflection
	public BannerAd bannerAd;
	@UnityReflection
	public NativeAd nativeAd;
	@UnityReflection
	public AdControl videoAd;
	@UnityReflection
	public AdControl interstitialAd;

	/**
	 * Shared by all instances: the interstitial's onAdLoaded sets it, and every show call on an
	 * Interstitial clears it.
	 */
	@UnityReflection
	public static boolean isFSReady = false;

	@UnityReflection
	public static boolean show(AdControl adControl) {
		Log.d("fuck", adControl.getClass().getSimpleName()+" <--> "+isFSReady + " ?? "+ ((UnityPlayerActivity)UnityPlayer.currentActivity).isActive);
		// Returns false without showing anything while the activity is not active. The cast throws
		// ClassCastException if the current activity is another type.
		if (((UnityPlayerActivity)UnityPlayer.currentActivity).isActive) {
		    if (adControl instanceof Interstitial) {
                if(isFSReady) {
                    SendAnalyticsShowInterstitial();
                    adControl.showAd();
                }
                // Cleared even when nothing was shown, so a repeat call before the next load does
                // nothing yet still returns true.
                isFSReady = false;
            }else {
                adControl.showAd();
            }
        }else{
		    return false;
        }
		return true;
	}

	private static void SendAnalyticsShowInterstitial(){
        Map<String, String> params = new Hashtable<>();
        params.put("ad_place","splashscreen");
        ExternalAnalyticsManager.sendOnlyAppMetricsEvent("ad.impression.interstitial", params);
    }

	@UnityReflection
	public AdControl initVideo() {
		// Audience Network is initialized before the video ad is created.
		AudienceNetworkAds.initialize(UnityPlayer.currentActivity);

		videoAd = SDKManager.createVideoAd(
				UnityPlayer.currentActivity,
				new SDKManager.AdListener() {
					@Override
					public void onAdFailedToLoad(String message, AdControl adControl) {
						Log.d("fuck", "video: onAdFailedToLoad "+message);
						UnityPlayer.UnitySendMessage("ADSDK","VIDEO","FAIL");
					}

					@Override
					public void onAdLoaded(AdControl adControl) {
						Log.d("fuck", "video: onAdLoaded ");
						UnityPlayer.UnitySendMessage("ADSDK","VIDEO","READY");
					}

					@Override
					public void onGetReward(AdControl ads, boolean succes) {
						Log.d("fuck", "video: onGetReward "+succes);
						super.onGetReward(ads, succes);
						// super runs first; Unity then receives REWARD on success and SHOWED
						// otherwise.
						UnityPlayer.UnitySendMessage("ADSDK","VIDEO",succes?"REWARD":"SHOWED");
					}
				});

		return videoAd;
	}

	public AdControl __initFS(){
        interstitialAd = SDKManager.createInterstitialAd(
                UnityPlayer.currentActivity,
                new SDKManager.AdListener() {
                    @Override
                    public void onAdFailedToLoad(String message, AdControl adControl) {
                        Log.d("fuck", "interstitial: onAdFailedToLoad "+message);
                        UnityPlayer.UnitySendMessage("ADSDK","INTERSTITIAL","FAIL");
                    }

                    @Override
                    public void onAdLoaded(AdControl adControl) {
                        // Set before READY is sent, so a show call made in response to READY finds
                        // the flag already true.
                        isFSReady = true;
                        Log.d("fuck", "interstitial: onAdLoaded");
                        UnityPlayer.UnitySendMessage("ADSDK","INTERSTITIAL","READY");
                    }
                });

        return interstitialAd;
    }


	@UnityReflection
	public AdControl initInterstitial() {
		// Reuses an existing interstitial, so only the first call creates one and registers its
		// listener.
		return interstitialAd==null?__initFS():interstitialAd;
	}

	@UnityReflection
	public BannerAd initBanner() {
		// Each call replaces the field with a new instance; the previous banner is not destroyed
		// here.
		return bannerAd = new BannerAd();
	}

	@UnityReflection
	public NativeAd initNative() {
		return nativeAd = new NativeAd();
	}

	public static void showAppwall(String placement) {
		SDKManager.showIncentAppWall(UnityPlayer.currentActivity,false,placement,false,"coin",0.08f);
	}

}
