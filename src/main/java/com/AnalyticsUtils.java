/*
 * Builds impression and click report addresses on the ad server and sends each one in the
 * background through ServerApi.fire, without waiting for an answer. Every public overload funnels
 * into send. The ad id comes from the Ad, whether passed directly, taken from a MediationRequest
 * or taken from an AdEvent. The placement and package come from the AdParameters.
 */
package com;

import android.app.Activity;
import android.content.Context;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdEvent;
import com.telveza.ads.ad.mediation.MediationRequest;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.net.ServerApi;

/**
 * Reports the ads' impressions and clicks to the ad server.
 */
public class AnalyticsUtils {

    public static void forceSendImpression(AdParameters adParameters, Ad ad, Context context, String type) {
        send("/impression", ad, adParameters, type);
    }

    public static void forceSendImpression(MediationRequest mediationRequest, Context context, String type) {
        send("/impression", mediationRequest.getAd(), mediationRequest.getAdParameters(), type);
    }

    /**
     * The type comes from adParameters.adType, while the other overloads take it as an argument.
     */
    public static void forceSendImpression(AdEvent adEvent, AdParameters adParameters, Context context) {
        send("/impression", adEvent.getAd(), adParameters, adParameters.adType);
    }

    public static void forceSendImpression(Ad ad, AdParameters adParameters, Activity activity, String type) {
        send("/impression", ad, adParameters, type);
    }

    public static void forceSendClick(MediationRequest mediationRequest, Context context, String type) {
        send("/click", mediationRequest.getAd(), mediationRequest.getAdParameters(), type);
    }

    public static void forceSendClick(Ad ad, AdParameters adParameters, Activity activity, String type) {
        send("/click", ad, adParameters, type);
    }

    /**
     * Each value goes through ServerApi.encode, so a null id or placement is sent as the text
     * null. For ad id a1, type video, placement default and package p the address is
     * /impression?ad=a1&type=video&placement=default&package=p.
     */
    private static void send(String path, Ad ad, AdParameters adParameters, String type) {
        ServerApi.fire(path + "?ad=" + ServerApi.encode(ad.id) + "&type=" + ServerApi.encode(type)
                + "&placement=" + ServerApi.encode(adParameters.placement) + "&package=" + ServerApi.encode(adParameters.appPackage));
    }
}
