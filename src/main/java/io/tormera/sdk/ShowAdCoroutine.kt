/*
 * Wraps the caller's listener in a ForwardingShowListener and hands the show request to the ad
 * controller's show service.
 */
package io.tormera.sdk

import android.app.Activity

internal suspend fun showAd(
    activity: Activity,
    adType: AdType,
    listener: ShowListener,
    extraParams: AdFlowParams,
    params: Map<String, Any>,
) {
    val forwardingListener = ForwardingShowListener(listener, adType)
    // The !! throws NullPointerException when TormeraAds.adController is still null.
    val adController = TormeraAds.adController!!
    adController.logger.d("Requesting ShowService for ad")
    adController.controller.service.showAd(activity,
        adType,
        forwardingListener,
        extraParams,
        params
    )
    TormeraAds.logger.d("Delegating $adType ad to ShowService")
}
