package com.telveza.ads.ad.mediation;

import com.telveza.ads.ad.models.Ad;

/**
 * What an adapter tells its AdControl about: the ad it asked for.
 */
public interface AdEvent {
    Ad getAd();
}
