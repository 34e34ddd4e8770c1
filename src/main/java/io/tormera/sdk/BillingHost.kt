/*
 * start launches ReloadLoopTask on the given dispatcher. reload queries purchases for each product
 * category and confirms those that are purchased but not acknowledged. Each purchase is stored as
 * pending before confirming and removed only when confirmation reports no failure, so failed ones
 * stay in the store.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Confirms paid purchases with the store: a consumable one is consumed, any other acknowledged. Each
 * waits in the purchase store as a ConfirmPurchase until the store has confirmed it.
 */
class BillingHost internal constructor(
    private val cache: PurchaseStore,
    val billingConnection: BillingConnection,
    private val analytics: AnalyticsHandler,
    private val purchaseManager: InAppPurchaseManager,
    private val dispatcher: CoroutineDispatcher,
    val logger: TaggedLogger,
) {
    /**
     * Serializes reloads, so two passes never confirm the same purchases at once.
     */
    private val mutex = Mutex()

    fun start() {
        CoroutineScope(dispatcher).launch { ReloadLoopTask(this@BillingHost).run() }
    }

    /** Confirms every paid, unconfirmed purchase the store has. */
    suspend fun reload() = mutex.withLock {
        try {
            // The try wraps the whole loop, so one failing query or confirm ends the pass and
            // later categories wait for the next reload.
            ProductCategory.values().forEach { group ->
                billingConnection.queryPurchases(group).purchases
                    .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED && !it.isAcknowledged }
                    .forEach { confirm(it, group) }
            }
        } catch (e: Exception) {
            logger.d("reload - failed: $e")
        }
    }

    private suspend fun confirm(purchase: Purchase, group: ProductCategory) {
        // Only a purchase's first product is looked up and confirmed.
        val productId = purchase.products.first()
        // The manifest's type for the product wins. Without one, the category decides: any
        // category other than CONSUMABLE gives AUTO_RENEWABLE.
        val type = cache.state.manifestPurchaseProductInfo[productId]
            ?: if (group == ProductCategory.CONSUMABLE) ProductType.CONSUMABLE else ProductType.AUTO_RENEWABLE
        val item = ConfirmPurchase(productId, type, purchase.purchaseToken, PurchaseState.PENDING)
        cache.putItem(item)
        val failure = ConfirmPartLambda({
            if (type == ProductType.CONSUMABLE) PurchaseConsumer(this, purchase.purchaseToken).consume()
            else billingConnection.acknowledgePurchase(purchase.purchaseToken)
        }, this).invoke()
        // A null failure means the store confirmed it, so the item is marked and removed;
        // otherwise it stays stored as pending.
        if (failure == null) {
            item.state = PurchaseState.CONFIRMED
            cache.removeItem(item)
        } else {
            logger.d("confirm - $productId failed: $failure")
        }
    }
}
