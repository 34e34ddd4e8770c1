/*
 * Walks the networks of an AdOptions answer in order with a cursor that only moves forward, so
 * each list position is handed out at most once per source. Networks whose id was marked failed
 * are skipped.
 */
package com.telveza.ads.ad;

import android.content.Context;

import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.ad.models.AdOptions;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The waterfall over the options' networks: each in order, less those marked failed.
 */
public class AdSource {

    private final List<Ad> networks;
    private final Set<String> failed = new HashSet<>();
    private int next = 0;

    private AdSource(List<Ad> networks) {
        this.networks = networks;
    }

    public static AdSource create(AdOptions adOptions, AdParameters adParameters, Context context) {
        return new AdSource(adOptions.getNetworks());
    }

    /**
     * Returns null once every remaining network is passed or failed. With networks a, b, c and b
     * marked failed, successive calls return a, c, then null.
     */
    public Ad nextAd() {
        while (next < networks.size()) {
            Ad ad = networks.get(next++);
            if (!failed.contains(ad.id)) return ad;
        }
        return null;
    }

    public void markFailed(Ad ad) {
        failed.add(ad.id);
    }
}
