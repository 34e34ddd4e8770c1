package com.telveza.ads.ad.mediation;

import android.content.Context;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.net.ServerApi;
import com.telveza.ads.utils.TaskExecutor;

import java.io.IOException;

/**
 * One network of the waterfall: load() fetches the ad's creative from the ad server, show() shows it. Each step
 * is reported to the AdControl, with this adapter as the event.
 */
public abstract class AdNetworkAdapter implements AdEvent {

    protected final Context context;
    protected final Ad ad;
    protected final AdParameters adParameters;
    protected final AdControl adControl;
    protected String adData;

    protected AdNetworkAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl) {
        this.context = context;
        this.ad = ad;
        this.adParameters = adParameters;
        this.adControl = adControl;
    }

    @Override
    public Ad getAd() {
        return ad;
    }

    public void load() {
        TaskExecutor.getInstance().execute(() -> {
            try {
                final String data = ServerApi.get(ad.url);
                TaskExecutor.onMainThread(() -> {
                    adData = data;
                    if (data.isEmpty()) adControl.onAdReadyFailed(this, "empty ad");
                    else adControl.onAdReady(this);
                });
            } catch (IOException e) {
                TaskExecutor.onMainThread(() -> adControl.onAdReceiveFailed(this));
            }
        });
    }

    public abstract void show();
}
