/*
 * An adapter that shows a fetched creative inside its BannerView.
 */
package com.telveza.ads.ad.mediation.adapters.internal;

import android.content.Context;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.utils.AdUtils;
import com.telveza.ads.views.BannerView;

/**
 * An HTML banner, shown in its BannerView.
 */
public class BannerAdapter extends AdNetworkAdapter {

    private final BannerView bannerView;

    public BannerAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl, BannerView bannerView) {
        super(context, ad, adParameters, adControl);
        this.bannerView = bannerView;
    }

    @Override
    public void show() {
        // prepareHtml reads adData, so show needs a prior successful load. It wraps a bare
        // fragment into a full page, and the base URL gives relative links in that page a local
        // origin.
        bannerView.loadDataWithBaseURL("http://127.0.0.1", AdUtils.prepareHtml(adData), "text/html", "utf-8", null);
        adControl.onAdShow(this);
    }
}
