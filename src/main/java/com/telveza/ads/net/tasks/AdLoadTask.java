/*
 * A Runnable that fetches and parses the ad options for one AdParameters. It belongs off the main
 * thread because ServerApi.get blocks, and either outcome is posted back to the main thread.
 */
package com.telveza.ads.net.tasks;

import android.content.Context;

import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.models.AdOptions;
import com.telveza.ads.net.ServerApi;
import com.telveza.ads.utils.TaskExecutor;

/**
 * Asks the ad server for the ad options of a request; the listener hears on the main thread.
 */
public class AdLoadTask implements Runnable {

    public interface AdNetworkListener {
        void onCompleted(AdOptions adOptions);

        void onFailed(Throwable e);
    }

    private final AdParameters adParameters;
    private final AdNetworkListener listener;

    public AdLoadTask(Context context, AdParameters adParameters, AdNetworkListener listener) {
        this.adParameters = adParameters;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            // The query carries type, placement, step and package, for example
            // /options?type=video&placement=default&step=0&package=p. Step is an int, so it needs
            // no encoding.
            final AdOptions adOptions = AdOptions.parse(ServerApi.get("/options?type=" + ServerApi.encode(adParameters.adType)
                    + "&placement=" + ServerApi.encode(adParameters.placement) + "&step=" + adParameters.step
                    + "&package=" + ServerApi.encode(adParameters.appPackage)));
            TaskExecutor.onMainThread(() -> listener.onCompleted(adOptions));
        } catch (final Exception e) {
            TaskExecutor.onMainThread(() -> listener.onFailed(e));
        }
    }
}
