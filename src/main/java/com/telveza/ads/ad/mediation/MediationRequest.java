/*
 * Pairs the request parameters with the chosen ad for the full-screen adapters'
 * FullScreenActivity.show calls, and AnalyticsUtils reads both parts for its reports. Both fields
 * are of Serializable types, which serializing the whole request needs.
 */
package com.telveza.ads.ad.mediation;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.models.Ad;

import java.io.Serializable;

/**
 * The request and the ad that a full-screen ad activity shows.
 */
public class MediationRequest implements Serializable {

    private final AdParameters adParameters;
    private final Ad ad;

    public MediationRequest(AdParameters adParameters, Ad ad) {
        this.adParameters = adParameters;
        this.ad = ad;
    }

    public AdParameters getAdParameters() {
        return adParameters;
    }

    public Ad getAd() {
        return ad;
    }
}
