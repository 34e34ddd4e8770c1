/*
 * Keeps an in-memory purchase list that is backed by storage. Add and remove calls queue functions
 * that transform the list. Each queued function is applied either by a background coroutine or by
 * the next getPurchases call, and both run under the same lock. The first apply reads the list
 * from storage and later ones reuse the cache.
 */
package io.tormera.sdk

import java.util.concurrent.ConcurrentLinkedQueue
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PurchaseRepository(
    private val storage: PurchaseStorage,
    ioDispatcher: CoroutineDispatcher
) : PurchaseSource {

    private val pendingUpdates =
        ConcurrentLinkedQueue<(List<Purchase>) -> List<Purchase>>()

    private val scope = CoroutineScope(ioDispatcher)
    private val lock = Object()

    private var cachedPurchases: List<Purchase>? = null

    fun addPurchase(gameProductId: String, token: String?) {
        enqueueUpdate { current ->
            val new = Purchase(gameProductId, token)
            // Returns the same list when an equal purchase is already present, so a repeated add
            // changes nothing and causes no save.
            if (new in current) current else current + new
        }
    }

    fun removePurchase(gameProductId: String, token: String?) {
        enqueueUpdate { current ->
            current - Purchase(gameProductId, token)
        }
    }

    override fun getPurchases(): List<Purchase> = synchronized(lock) { applyPendingUpdates() }

    private fun applyPendingUpdates(): List<Purchase> {
        // Storage is read only while nothing is cached yet.
        val cached = cachedPurchases ?: storage.store().read()
        var current = cached
        var update = pendingUpdates.poll()
        while (update != null) {
            current = update(current)
            update = pendingUpdates.poll()
        }
        // Persist only when the queued updates changed the list
        if (current != cached) {
            storage.save(PurchaseListUpdate(current))
        }
        // Caching the result means the next drain starts from this list and skips the storage
        // read.
        cachedPurchases = current
        return current
    }

    private fun enqueueUpdate(update: (List<Purchase>) -> List<Purchase>) {
        pendingUpdates.add(update)
        // Applies the queued updates in the background
        scope.launch {
            // The lock stops this drain from racing getPurchases over the cache and the save.
            synchronized(lock) {
                applyPendingUpdates()
            }
        }
    }
}
