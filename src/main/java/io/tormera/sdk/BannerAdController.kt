package io.tormera.sdk

import android.app.Activity

/**
 * The banner's current ad: its info for the listener, and its click, which runs the product's
 * monetization action.
 */
internal class BannerAdController(
    private val monetizationHandler: OnlineMonetizationHandler,
    context: AdViewController,
    logger: Logger,
) : AdViewBase(context, logger) {

    /** BannerAdRoller has stored the impression (show_impression) already. */
    override fun initialize() {}

    override fun showAdInternal(activity: Activity, action: AdAction, completion: (ShowResult) -> Unit) {
        monetizationHandler.onlineMonetizationAction(activity, action, clickSource, completion)
    }

    override fun cancelPending() {}
}
