/*
 * Reports active purchases to analytics when the monitor reports an app-triggered foreground
 * breath with a connected network. The subscription is made when the instance is built. Start and
 * stop only switch the monitor on and off, and release invokes the subscription's block. Each sync
 * queries every product category and emits one activePurchase event per product of each purchase,
 * while an atomic flag drops syncs that begin during a running one.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PurchaseSyncer(
    private val monitor: BreathMonitor,
    private val client: BillingConnection,
    private val analytics: AnalyticsHandler,
    private val configProvider: AdConfigProvider,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : DataSynchronizer {

    /**
     * Each start or stop call only acts if it flips this flag, so repeated start calls start the
     * monitor once, and stop does nothing unless the monitor was started.
     */
    private val started = AtomicBoolean(false)
    private val syncing = AtomicBoolean(false)

    private val monitorSubscription: ObserverRegistry.Subscription =
        monitor.register { breath ->
            logger.debug { "breath - $breath" }
            val isForeground = breath.trigger == TrafficSource.APP &&
                breath.app.type == AppStateMonitor.State.Visibility.FOREGROUND
            if (isForeground && breath.network.isConnected) {
                CoroutineScope(dispatcher).launch {
                    syncPurchases()
                }
            }
        }

    internal suspend fun syncPurchases() {
        val metaConfig = configProvider.metaConfig
        // A missing meta config or a null flag counts as enabled; only an explicit false skips the
        // sync.
        val shouldSync = metaConfig?.activePurchasesSyncEnabled != false
        if (!shouldSync) {
            logger.info { "Active purchases synchronization for analytics is disabled" }
            return
        }

        // getAndSet lets exactly one caller claim the sync; a concurrent call sees true and
        // returns without querying.
        val isSyncing = syncing.getAndSet(true)
        if (isSyncing) {
            logger.info { "Synchronizing is already started" }
            return
        }

        try {
            ProductCategory.values().forEach { type ->
                val result = client.queryPurchases(type)
                result.list.forEach { purchase ->
                    // One analytics event per product contained in the purchase
                    purchase.products.forEach { productId ->
                        val event = AnalyticEventMeta.PurchaseEvents.activePurchase(
                            productId = productId,
                            type = type,
                            orderId = purchase.orderId,
                            purchaseToken = purchase.purchaseToken,
                            timestamp = purchase.purchaseTime,
                            state = purchase.purchaseState,
                            quantity = purchase.quantity,
                        )
                        analytics.showWithOptions(event)
                    }
                }
            }
        } catch (exc: Exception) {
            // Any exception ends the whole pass and is only logged; events already sent stay sent.
            logger.info { "asyncSynchronize - error = $exc" }
        } finally {
            // Cleared in finally so a failed pass never blocks later syncs.
            syncing.set(false)
        }
    }

    override fun release() {
        monitorSubscription.block.invoke()
    }

    override fun start() {
        val isStarted = started.getAndSet(true)
        if (isStarted) return
        monitor.start()
    }

    override fun stop() {
        val isStarted = started.getAndSet(false)
        if (!isStarted) return
        monitor.stop()
    }
}
