package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class SessionStartHandler(private val purchaseManager: InAppPurchaseManager) :
    Function1<Manifest?, Unit> {
    /**
     * A null manifest does nothing. Any other value launches one purchase sync in a fresh scope.
     */
    override fun invoke(data: Manifest?) {
        data?.also {
            CoroutineScope(purchaseManager.ioDispatcher).launch { PurchaseSyncTask(purchaseManager, null)(this) }
        }
    }
}
