package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

/**
 * One sync of the past purchases, run when a manifest is there.
 */
internal class PurchaseSyncTask(private val purchaseManager: InAppPurchaseManager, private val reason: String?) :
    suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        purchaseManager.syncPurchases()
    }
}
