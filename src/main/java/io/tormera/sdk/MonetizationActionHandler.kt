package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.withContext

/**
 * Handles a monetization action for a reward. When the reward has an in-app purchase and a
 * web shop URL, the web shop is opened first. Otherwise, or when the web shop could not be
 * opened, the purchase flow for the advertised product is started.
 */
internal class MonetizationActionHandler(
    private val reward: Reward,
    private val owner: ProductAdvertiseHandler,
    private val activity: Activity,
    private val onResult: (ShowResult) -> Unit,
) {
    suspend fun run() {
        val inAppPurchase = reward.advertising.inAppPurchase
        val webShopUrl = owner.webShopUrlBuilder.applyMacros(reward)

        // The web shop is only tried when the reward has an in-app purchase and a shop URL could
        // be built; otherwise the purchase flow runs directly.
        if (inAppPurchase != null && webShopUrl != null) {
            val launcher = owner.webShopLauncher
            // An unsupported URL counts as not opened, so control falls through to the purchase
            // flow.
            val tabOpened = if (!WebShopReturnHandler.isHttpsUrl(webShopUrl)) {
                false
            } else {
                // WebShopOpener runs on the launcher's main dispatcher; events it emits are sent
                // with the owner's repository and ad.
                withContext(launcher.mainDispatcher) {
                    WebShopOpener(
                        launcher, activity, webShopUrl,
                        { event -> AnalyticsEvent.EventSender.send(owner.repository.getHandler(), event, owner.ad) },
                        inAppPurchase.productId,
                        PaymentInfo.WEBSHOP,
                    ).open()
                }
            }
            // Only a successful open ends with REDIRECTED; a failed open continues to the purchase
            // flow below.
            if (tabOpened) {
                owner.logger.log(
                    "onMonetizationAction - redirected to web shop, reward = " + reward.id
                )
                onResult(ShowResult.REDIRECTED)
                return
            }
        }

        // The end-screen details are built from the reward's advertising whether or not the web
        // shop was tried.
        val endScreenBuyButton = EndScreenBuyButton(reward.advertising)
        val endScreenProductDetails = ProductInfo(
            endScreenBuyButton.productId,
            endScreenBuyButton.productName,
            endScreenBuyButton.subtitleProvider(activity),
            endScreenBuyButton.phases,
            endScreenBuyButton.priceFormat,
        )
        val purchaseManager = owner.purchaseManager
        // The purchase action runs on the purchase manager's IO dispatcher; its result is logged
        // and always passed to onResult.
        val result = withContext(purchaseManager.ioDispatcher) {
            RenderProductAction(
                purchaseManager,
                endScreenProductDetails,
                { event -> AnalyticsEvent.EventSender.send(owner.repository.getHandler(), event, owner.ad) },
                // Checkout details of the reward's in-app purchase, null when there is none.
                inAppPurchase?.let { PurchaseCheckout(it.gameProductId, it.externalId) },
                activity,
            ).run()
        }
        owner.logger.log(result.toString())
        onResult(result)
    }
}
