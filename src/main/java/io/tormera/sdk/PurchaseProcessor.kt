/*
 * Keeps synchronizing items from the repository into every tracker while the app is in the
 * foreground and connected. The monitor subscription made at construction and the scheduled job
 * both end in launchSynchronize, which runs synchronize on the dispatcher. The syncing flag makes
 * overlapping runs return at once. start() starts the monitor and schedules the job only once.
 * stop undoes that, and release drops the subscription and cancels the job.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.concurrent.atomic.AtomicBoolean

class PurchaseProcessor(
    private val monitor: BreathMonitor,
    private val repository: AnalyticsHandler,
    private val trackers: List<StorableSaver>,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : DataSynchronizer {

    private var job: ChangeSubscription? = null
    /**
     * Set by start and cleared by stop, so repeated starts or stops do nothing until the
     * other call happens.
     */
    private val started = AtomicBoolean(false)
    private val syncing = AtomicBoolean(false)
    /**
     * Registered as soon as the object is built, so qualifying results trigger a sync even before
     * start; only release unsubscribes it.
     */
    private val monitorSubscription = monitor.register { result ->
        if (result.app.type == AppStateMonitor.State.Visibility.FOREGROUND && result.network.connected) {
            launchSynchronize(result.network.networkType)
        }
    }

    private fun launchSynchronize(networkId: NetworkType?) {
        // Each call builds a fresh scope on the dispatcher, so the coroutine has no parent tied to
        // this object.
        CoroutineScope(dispatcher)
            .launch { synchronize(networkId) }
    }

    private suspend fun synchronize(networkId: NetworkType?) {
        // Skipped while offline or while another synchronization is running
        if (networkId == null || syncing.getAndSet(true)) {
            return
        }
        // The finally block clears the flag even when the fetch or a save throws; otherwise every
        // later sync would return early.
        try {
            repository.fetchItems().let { items ->
                for (tracker in trackers) {
                    // Every tracker receives the same fetched items, in list order.
                    tracker.saveItems(items)
                }
            }
        } finally {
            syncing.set(false)
        }
    }

    override fun release() {
        monitorSubscription.block()
        job?.block?.invoke()
    }

    override fun start() {
        if (started.getAndSet(true)) {
            return
        }
        monitor.start()
        job = repository.observeChanges {
            launchSynchronize(monitor.currentState.network.networkType)
        }
    }

    override fun stop() {
        if (!started.getAndSet(false)) {
            return
        }
        monitor.stop()
        job?.block?.invoke()
    }
}
