package com.telveza.ads.ad.mediation.adapters.internal;

import android.content.Context;

import com.telveza.ads.activities.FullScreenActivity;
import com.telveza.ads.activities.video.VideoLandscapeActivity;
import com.telveza.ads.ad.AdParameters;
import com.telveza.ads.ad.mediation.AdControl;
import com.telveza.ads.ad.mediation.AdNetworkAdapter;
import com.telveza.ads.ad.mediation.MediationRequest;
import com.telveza.ads.ad.models.Ad;

/**
 * A rewarded video (its VAST data), played in VideoLandscapeActivity. The control of the video on screen hears
 * of its completion through notifyCompleted.
 */
public class VideoAdapter extends AdNetworkAdapter {

    private static AdControl shownControl;

    public VideoAdapter(Context context, Ad ad, AdParameters adParameters, AdControl adControl) {
        super(context, ad, adParameters, adControl);
    }

    @Override
    public void show() {
        shownControl = adControl;
        FullScreenActivity.show(context, VideoLandscapeActivity.class, new MediationRequest(adParameters, ad), "video", adData);
        adControl.onAdShow(this);
    }

    /** The video on screen played to its end: its control rewards the user, once. */
    public static void notifyCompleted() {
        if (shownControl != null) shownControl.notifyReward(true);
        shownControl = null;
    }
}
