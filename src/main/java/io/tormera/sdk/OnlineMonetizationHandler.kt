package io.tormera.sdk

import android.app.Activity

/**
 * What an ad's product does when it may be bought (the opportunity) and when it is clicked: the
 * completion hears whether the web shop opened or how the purchase ended.
 */
interface OnlineMonetizationHandler {
    fun onlineMonetizationOpportunity()

    fun onlineMonetizationAction(activity: Activity, action: AdAction, format: ClickSource?, completion: (ShowResult) -> Unit)
}
