package io.tormera.sdk

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Cache of owned game products backed by [SettingsHolder]. Updates are queued and applied in
 * order under a lock; a changed list is written back to storage.
 */
class GameProductQueue(
    private val storage: SettingsHolder,
    ioDispatcher: CoroutineDispatcher,
) : OwnedGameProductsCache {
    private val scope = CoroutineScope(ioDispatcher)
    private val lock = Any()
    /**
     * The queue is concurrent so enqueueUpdate can add without taking the lock. Updates are only
     * drained under the lock.
     */
    private val pendingUpdates =
        ConcurrentLinkedQueue<(List<OwnedGameProduct>) -> List<OwnedGameProduct>>()
    /**
     * This is null until the first apply. After that, storage is no longer reread.
     */
    private var cachedProducts: List<OwnedGameProduct>? = null

    override val items: List<OwnedGameProduct>
        get() =
            synchronized(lock) {
                // The read drains queued updates itself, so it sees every update enqueued before
                // it even if the launched task has not run yet.
                applyPendingUpdates()
            }

    /**
     * Adds a product, deduplicated by `(gameProductId, externalId)`.
     */
    fun addProduct(gameProductId: String, externalId: String?) {
        enqueueUpdate { current ->
            val candidateProduct = OwnedGameProduct(
                gameProductId = gameProductId,
                externalId = externalId,
            )

            // Deduplication relies on OwnedGameProduct equality, so adding the same pair twice
            // leaves the list unchanged.
            if (current.contains(candidateProduct)) {
                current
            } else {
                current + candidateProduct
            }
        }
    }

    /**
     * Removes the first product matching the given ids, keeping any other identical entries.
     */
    fun removeProduct(gameProductId: String, externalId: String?) {
        enqueueUpdate { current ->
            current - OwnedGameProduct(
                gameProductId = gameProductId,
                externalId = externalId,
            )
        }
    }

    /**
     * Enqueues an update to the products list and schedules a background task to apply it.
     */
    fun enqueueUpdate(update: (List<OwnedGameProduct>) -> List<OwnedGameProduct>) {
        pendingUpdates.add(update)
        // This task may find the queue already drained by a read or an earlier task. It then
        // applies nothing and writes nothing.
        scope.launch {
            synchronized(lock) {
                applyPendingUpdates()
            }
        }
    }

    /**
     * Drains the update queue, applies each update to cached products and persists a changed list.
     */
    fun applyPendingUpdates(): List<OwnedGameProduct> {
        // This must run under the lock, and both callers here hold it.
        val base = cachedProducts ?: storage.settings.entries
        var current = base

        while (true) {
            val nextUpdate = pendingUpdates.poll() ?: break
            current = nextUpdate(current)
        }

        // Storage is written only when the result differs from the base by list equality. An
        // update returning an equal list skips the write.
        if (current != base) {
            storage.settings = OwnedGameProducts(current)
        }

        cachedProducts = current
        return current
    }
}
