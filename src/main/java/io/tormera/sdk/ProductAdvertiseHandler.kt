/*
 * Handles two product actions for an online ad. An advertised product is logged and persisted on a
 * coroutine launched without waiting. A click's monetization is handed to
 * MonetizationActionHandler.
 */
package io.tormera.sdk

import android.app.Activity
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class ProductAdvertiseHandler(
    val logger: Logger,
    val repository: AdsSession,
    val ad: TormeraAdBase,
    val purchaseManager: InAppPurchaseManager,
    val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
    val webShopLauncher: WebShopReturnHandler = WebShopReturnHandler(logger),
    val webShopUrlBuilder: ClickUrlMacroResolver = ClickUrlMacroResolver(),
) : OnlineAdBase(logger, repository, ad) {

    fun onProductAdvertised(product: ComposeOverlay) {
        val productId = product.identifier()

        // Logs through purchaseManager's logger, not this handler's own logger.
        purchaseManager.logger.i("onProductAdvertised - productId = $productId")

        // The scope is built on purchaseManager's dispatcher, not this class's ioDispatcher, and
        // is never stored. The method returns at once, and callers get no handle to wait for or
        // cancel the persist job.
        CoroutineScope(purchaseManager.ioDispatcher).launch {
            PersistJob(purchaseManager, productId).run()
        }
    }

    /** The click's monetization: the web shop when the reward's offer has one, else the store's purchase flow. */
    suspend fun handleMonetizationAction(reward: Reward, owner: OnlineAdBase, activity: Activity, onResult: (ShowResult) -> Unit) =
        MonetizationActionHandler(reward, this, activity, onResult).run()
}
