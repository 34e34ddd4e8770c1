/*
 * Runs the mediation waterfall for one placement. preloadAd takes a lock and runs AdLoadTask, and
 * its onCompleted options build an AdSource. innerPreload takes the next ad, gets an adapter for
 * it from the subclass and loads it. Each adapter failure marks the ad failed and tries the next
 * one, until as many ads have been asked as the options list networks; then the listener gets a
 * failure. onAdReady reports the load, and showAd shows the last adapter. Subclasses provide the
 * adapter factory and the lock that limits preloads. The lock is handed to unlockReload with the
 * options' TTL, or 1 000 after a task error.
 */
package com.telveza.ads.ad.mediation;

import android.app.Activity;
import android.content.Context;

import com.AnalyticsUtils;
import com.telveza.ads.Interstitial;
import com.telveza.ads.SDKManager;
import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.AdSource;
import com.telveza.ads.ad.mediation.adapters.internal.BannerAdapter;
import com.telveza.ads.ad.mediation.adapters.internal.InterstitialAdapter;
import com.telveza.ads.ad.mediation.adapters.internal.NativeAdapter;
import com.telveza.ads.ad.models.Ad;
import com.telveza.ads.ad.models.AdOptions;
import com.telveza.ads.net.tasks.AdLoadTask;
import com.telveza.ads.utils.Logger;
import com.telveza.ads.utils.TaskExecutor;

public abstract class AdControl implements AdRequestCallback, AdLoadTask.AdNetworkListener {

    private static final String TAG = Interstitial.class.getSimpleName();

    private final Context mContext;
    private final SDKManager.AdListener mAdListener;

    /**
     * These two counters bound the waterfall: each innerPreload increments the asked count, and a
     * failure callback gives up once it reaches the network count. Example: with 3 networks, the
     * first and second failures retry, and the third sees 3 <= 3 and reports failure.
     */
    private int mNetworksCount = 0; // count networks that need to ask
    private int mCurrentNetworkAsked = 0; // current network asked
    private AdOptions mAdOptions;

    /**
     * Holds the latest adapter created, so calling showAd before any preload takes the failure
     * branch.
     */
    private AdNetworkAdapter mPreloadAdapter;
    private AdSource mAdSource;
    protected AdParameters adParameters;

    /**
     * ctor
     */
    protected AdControl(SDKManager.AdListener adListener, Activity context) {
        this.mAdListener = adListener;
        this.mContext = context;
    }

    /**
     * shows the preloaded ad
     */
    public void showAd() {
        if (mPreloadAdapter != null) mPreloadAdapter.show();
        else mAdListener.onAdFailedToLoad("wrong init order", AdControl.this);
    }

    /**
     * load ad info and save it to load in future
     */
    public void preloadAd() {
        // A held lock rejects the request at once with TOO_MANY_REQUESTS rather than queuing it.
        // onCompleted and onFailed pass unlockReload a delay.
        if (isLocked()) {
            if (mAdListener != null) mAdListener.onAdFailedToLoad("TOO_MANY_REQUESTS", AdControl.this);
            return;
        }

        lock();
        TaskExecutor.getInstance().execute(new AdLoadTask(mContext, adParameters, this));
    }

    private void innerPreload() {

        mCurrentNetworkAsked++;

        Ad adModel = mAdSource.nextAd();

        // An exhausted source ends the round with NO ADS, even if fewer ads than the network count
        // were asked.
        if (adModel == null) { if (mAdListener != null) mAdListener.onAdFailedToLoad("NO ADS", AdControl.this); return; }

        mPreloadAdapter = getAdapter(mContext, adModel, adParameters, AdControl.this);

        // With no adapter for this ad, nothing loads and no listener call is made from here.
        if (mPreloadAdapter == null) return;

        mPreloadAdapter.load();
    }

    //region AdService Callbacks
    @Override
    public void onCompleted(AdOptions adOptions) {
        Logger.debug(TAG, "onCompleted");
        mAdOptions = adOptions;

        if (mAdOptions != null) {
            mNetworksCount = mAdOptions.getNetworks().size(); //set networks count to ask
            mCurrentNetworkAsked = 0; // a new load asks every network again

            if (isLocked()) unlockReload(mAdOptions.getTtl()); // unlock after the options' TTL

            mAdSource = AdSource.create(mAdOptions, adParameters, mContext);

            innerPreload();

        } else mAdListener.onAdFailedToLoad("empty reg", AdControl.this);
    }

    @Override
    public void onFailed(Throwable e) {
        Logger.logThrowable(getClass().getSimpleName(), e);
        unlockReload(1_000);

        if (mAdListener == null) return;
        mAdListener.onAdFailedToLoad(e.getMessage(), AdControl.this);
    }

    // region AdAdapter Callbacks

    @Override
    public void onAdShow(AdEvent adEvent) {
        Logger.debug(TAG, "onAdShow");
        AnalyticsUtils.forceSendImpression(adEvent, adParameters, mContext);
        // The event class is compared against the banner, interstitial and native adapters; any
        // other class gets onGetReward with false. Resetting the counter lets the next load walk
        // the networks from the start.
        if (adEvent.getClass() != BannerAdapter.class
                && adEvent.getClass() != InterstitialAdapter.class
                && adEvent.getClass() != NativeAdapter.class) {
            mAdListener.onGetReward(this, false);
        }
        mCurrentNetworkAsked = 0;
    }

    @Override
    public void onAdReceiveFailed(AdEvent adEvent) {
        Logger.debug(TAG, "onAdReceiveFailed");

        // These guards mark the ad only once options have arrived, since mAdSource is built then.
        if (mAdOptions != null && adParameters != null) if (adEvent.getAd() != null && mContext != null) {
            mAdSource.markFailed(adEvent.getAd());
        }
        if (mNetworksCount <= mCurrentNetworkAsked) {
            if (mAdListener != null) mAdListener.onAdFailedToLoad("ad failed to load!", AdControl.this);
            mCurrentNetworkAsked = 0;
        } else
            innerPreload();
    }


    @Override
    public void onAdReady(AdEvent adEvent) {
        Logger.debug(TAG, "onAdReady - networksCount = " + mNetworksCount
                + " ; currentNetworkAsked = " + mCurrentNetworkAsked);
        // The counter is not reset here; onAdShow or the next onCompleted resets it.
        if (mAdListener != null) mAdListener.onAdLoaded(this);
    }

    @Override
    public void onAdReadyFailed(AdEvent adEvent, String error) {
        Logger.debug(TAG, "onAdReadyFailed - networksCount = " + mNetworksCount
                + " ; currentNetworkAsked = " + mCurrentNetworkAsked);
        // Here only the source's existence is checked before marking, unlike onAdReceiveFailed.
        if(mAdSource != null){
            mAdSource.markFailed(adEvent.getAd());
        }
        if (mNetworksCount <= mCurrentNetworkAsked) {
            if (mAdListener != null) mAdListener.onAdFailedToLoad(error, AdControl.this);
            mCurrentNetworkAsked = 0;
        } else
            innerPreload();
    }
    //endregion

    /**
     * send event to reward user with content
     */
    public void notifyReward(boolean isVideoCompleted) {
        // Forwards isVideoCompleted unchanged, unlike onAdShow, which always passes false.
        mAdListener.onGetReward(this, isVideoCompleted);
    }
    //endregion

    protected abstract AdNetworkAdapter getAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl);

    /**
     * Lock contract for subclasses: preloadAd calls lock before starting the task, and isLocked
     * guards both preloadAd and the TTL unlock in onCompleted.
     */
    protected abstract void lock();

    protected abstract void unlockReload(long ttl);

    protected abstract boolean isLocked();

}
