/*
 * Launches the billing flow for one product and suspends until a result comes back through a
 * deferred handed to the purchase manager. Before the launch it writes pendingProduct,
 * pendingOffer, wasAdvertised, eventListener and pendingResult on the shared manager, so a second
 * run before this one ends replaces them.
 */
package io.tormera.sdk

import android.app.Activity
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Starts the store's purchase flow for an advertised product and waits for its outcome, which the
 * purchase manager gives when the store reports the purchase. The flow's events go to onEvent.
 */
internal class RenderProductAction(
    private val purchaseManager: InAppPurchaseManager,
    private val product: ProductInfo,
    private val onEvent: (AnalyticEventMeta) -> Unit,
    private val checkout: PurchaseCheckout?,
    private val activity: Activity,
) {
    suspend fun run(): ShowResult {
        val details = purchaseManager.productDetailsCache.getProductDetails(product.productId, product.type)
        val client = purchaseManager.billingConnection.billingClient
        // Fails at once with code -38 when there is no billing client, else with ITEM_UNAVAILABLE
        // when the details could not be found.
        if (details == null || client == null) {
            val code = if (client == null) -38 else BillingClient.BillingResponseCode.ITEM_UNAVAILABLE
            return ShowResult.Failed(billingResponseCodeToString(code), "no product details for ${product.productId}")
        }
        val result = CompletableDeferred<ShowResult>()
        // This manager state is set before the flow launches, so it is in place when the manager
        // reports the outcome.
        purchaseManager.pendingProduct = product
        purchaseManager.pendingOffer = checkout
        purchaseManager.wasAdvertised.set(true)
        purchaseManager.eventListener = onEvent
        purchaseManager.pendingResult.set(result)
        // Only subscriptions have subscription offer details; for a one-time product this is null
        // and no offer token is set.
        val offerToken = details.subscriptionOfferDetails?.firstOrNull()?.offerToken
        val params = BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(details)
            .apply { offerToken?.let { setOfferToken(it) } }.build()
        val launch = withContext(Dispatchers.Main) {
            client.launchBillingFlow(activity, BillingFlowParams.newBuilder().setProductDetailsParamsList(listOf(params)).build())
        }
        return try {
            if (launch.responseCode != BillingClient.BillingResponseCode.OK) {
                // Clears the manager's pending result only if it still holds this run's deferred,
                // so a newer run's deferred stays in place.
                purchaseManager.pendingResult.compareAndSet(result, null)
                ShowResult.Failed(launch.billingResultToString(), launch.debugMessage)
            } else {
                result.await()
            }
        } finally {
            // Runs whether await returns, throws or is cancelled, so the listener and the
            // advertised flag never outlive this flow.
            purchaseManager.eventListener = null
            purchaseManager.wasAdvertised.set(false)
        }
    }
}
