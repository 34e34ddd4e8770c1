/*
 * Completes a successful initialization by reporting initializeRecovered if the failed flag is
 * set, otherwise initializeSuccess. It then installs the controller and IDLE state only when this
 * attempt's generation is current. Purchases queued in TormeraAds.pendingPurchases are handed over
 * with the initialized notification on the main thread, and a stale attempt resets its controller.
 */
package io.tormera.sdk

import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class InitSuccessHandler(
    private val failed: AtomicBoolean,
    private val adHandler: AnalyticsHandler,
    private val adController: AdController,
    private val generation: Ref.IntRef,
    private val listener: InitializationListener,
    private val monitor: NetworkMonitor
) : () -> Unit {
    override fun invoke() {
        if (failed.get()) {
            adHandler.showWithOptions(AnalyticEventMeta.InitEvents.initializeRecovered)
        } else {
            adHandler.showWithOptions(AnalyticEventMeta.InitEvents.initializeSuccess)
        }
        val observersToRegister: List<TormeraPurchasedProduct>
        val isFresh: Boolean
        // Only the most recent initialization attempt may install its controller.
        synchronized(TormeraAds.lock) {
            if (generation.element != TormeraAds.generation) {
                isFresh = false
                observersToRegister = emptyList()
            } else {
                isFresh = true
                TormeraAds.adController = adController
                TormeraAds.state = TormeraAds.Companion.AdState.IDLE
                // Queued purchases are copied and cleared under the lock, so only one fresh
                // attempt takes them; a stale attempt gets an empty list.
                observersToRegister = TormeraAds.pendingPurchases.toList()
                TormeraAds.pendingPurchases.clear()
            }
        }
        if (!isFresh) {
            adController.reset()
        } else {
            // Notification starts on the main thread after the lock is released.
            CoroutineScope(Dispatchers.Main).launch {
                notifyInitializedAndQueuedPurchases(listener, observersToRegister, monitor)
            }
        }
    }
}
