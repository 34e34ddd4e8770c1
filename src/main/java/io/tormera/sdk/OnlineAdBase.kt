/*
 * Reports the first online monetization opportunity and the first click for one ad through the
 * session handler, and hands every click to the product handler on its I/O dispatcher.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal abstract class OnlineAdBase(
    private val logger: Logger,
    private val repository: AdsSession,
    private val ad: TormeraAdBase
) : OnlineMonetizationHandler {

    /**
     * Set on the first opportunity call; later calls return before sending show_impression again.
     */
    private var wasOnlineOpportunityTracked: Boolean = false

    /**
     * Set on the first action call so cr_click is sent once, while the monetization action itself
     * still runs on every call.
     */
    private var wasOnlineClickTracked: Boolean = false

    override fun onlineMonetizationOpportunity() {
        logger.debug { "onlineMonetizationOpportunity - wasOnlineOpportunityTracked = $wasOnlineOpportunityTracked" }
        if (wasOnlineOpportunityTracked) return
        wasOnlineOpportunityTracked = true
        val event = AnalyticEventMeta("show_impression", priority = Priority.MEDIUM)
        repository.getHandler().show(event, ad, null, null)
    }

    override fun onlineMonetizationAction(
        activity: Activity,
        action: AdAction,
        format: ClickSource?,
        completion: (ShowResult) -> Unit
    ) {
        logger.debug { "onlineMonetization - wasOnlineClickTracked = $wasOnlineClickTracked" }
        val reward = Reward(ad.objectId, ad.advertising)
        if (!wasOnlineClickTracked) {
            wasOnlineClickTracked = true

            val handler = repository.getHandler()
            val webShopUrl = (this as ProductAdvertiseHandler).webShopUrlBuilder.applyMacros(reward)
            // WEBSHOP only when the advertising has an in-app purchase and the macro-expanded web
            // shop URL passes the HTTPS check; otherwise NATIVE.
            val payment = if (reward.advertising.inAppPurchase != null && WebShopReturnHandler.isHttpsUrl(webShopUrl)) PaymentInfo.WEBSHOP else PaymentInfo.NATIVE

            // Map plus keeps the right-hand value, so a payment parameter named action would
            // replace the action entry.
            val params = mapOf("action" to action.value) + (payment?.toParameters() ?: emptyMap())
            val event = AnalyticEventMeta("cr_click", params, priority = Priority.MEDIUM)
            handler.show(event, ad, null, format)
        }

        val handler = this as ProductAdvertiseHandler
        handler.logger.debug { "onMonetizationAction - reward = ${reward.id}" }
        // The action runs in a new scope on the handler's I/O dispatcher, so this method returns
        // before handleMonetizationAction finishes.
        CoroutineScope(handler.ioDispatcher).launch {
            handler.handleMonetizationAction(reward, this@OnlineAdBase, activity, completion)
        }
    }
}
