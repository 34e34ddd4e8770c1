package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The SDK's own purchase observer (the billing's): once the SDK is initialized the game's purchase
 * observers hear the purchases on the main thread; before that they are queued, and handed over
 * when initialization succeeds (notifyInitializedAndQueuedPurchases).
 */
internal class PurchaseObserverImpl : PurchaseObserver {
    override fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>) {
        val initialized = synchronized(TormeraAds.lock) {
            (TormeraAds.adController != null).also { if (!it) TormeraAds.pendingPurchases.addAll(products) }
        }
        if (initialized) CoroutineScope(Dispatchers.Main).launch { notifyPurchaseObserversAction(products) }
    }
}

/**
 * Run on the main thread once initialization succeeded: tells the listener, then hands the
 * purchases queued before it to the game's observers.
 */
@Suppress("UNUSED_PARAMETER")
internal suspend fun notifyInitializedAndQueuedPurchases(listener: InitializationListener, queued: List<TormeraPurchasedProduct>, monitor: NetworkMonitor) {
    listener.onInitialized()
    if (queued.isNotEmpty()) notifyPurchaseObserversAction(queued)
}
