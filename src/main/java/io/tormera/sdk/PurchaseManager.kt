/*
 * Tracks which store purchases are active or pending in each product category, and reports whether
 * any pending purchase remains that was not passed to removeIds. Each sync queries
 * BillingConnection per category through fetchActivePurchasesPerType. It then writes the active
 * ids into an in-memory map under the Mutex and into PurchaseStore, and records pending ids under
 * stateLock, where recomputeActiveState refreshes a volatile flag. fetchInProgress stops
 * storeAdvertising and updateAdvertising from starting overlapping syncs. clearAdvertising adds a
 * 20-minute throttle, waiting on a sync when no cached map exists and refreshing in the background
 * otherwise.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class PurchaseManager internal constructor(
    private val purchaseCache: PurchaseStore,
    private val isUnityEnvironment: () -> Boolean,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : ActivePurchasesCache {
    @Volatile
    private var hasActivePurchases = false
    private val lock = Mutex()
    /**
     * Per category, null means never synced, true means the last sync succeeded and false means it
     * threw; syncAllPurchaseTypes uses this to choose its order.
     */
    private val typeSyncResults = ProductCategory.values().associateWith<ProductCategory, Boolean?> { null }.toMutableMap()
    /**
     * Seeded from the persisted store and read or written under lock; while it is null,
     * clearAdvertising treats the data as unavailable.
     */
    private var activeProductsByType: MutableMap<ProductCategory, Set<String>>? =
        purchaseCache.state.activeGroups()
    /**
     * -1 marks that no fetch time has been stamped yet; guarded by throttleLock.
     */
    private var lastFetchTime = -1L
    private val throttleLock = Any()
    private val fetchInProgress = AtomicBoolean(false)

    /**
     * Guards the three collections below, and each call to recomputeActiveState shown here runs
     * while holding it.
     */
    private val stateLock = Any()
    /**
     * Replaced per category on each sync whose query did not fail.
     */
    private val pendingProductsByType = mutableMapOf<ProductCategory, Set<String>>()
    /**
     * Ids reported through addIds; a fully successful sync prunes them to those the store still
     * reports as pending.
     */
    private val pendingProductIds = mutableSetOf<String>()
    /**
     * Ids given to removeIds; they are subtracted from the pending ids and are never cleared here.
     */
    private val initiatedProductIds = mutableSetOf<String>()

    // ── ActivePurchasesCache interface ────────────────────────────────────────

    override suspend fun storeAdvertising(client: BillingConnection) {
        logger.d("Triggering full purchase sync")
        // getAndSet returns the previous value, so a second caller sees true and returns without
        // syncing.
        if (fetchInProgress.getAndSet(true)) {
            logger.d("fetchActivePurchasesAsync - already in progress, skipping")
            return
        }
        try {
            syncAllPurchaseTypes(client)
        } finally {
            // Cleared in finally so that a throwing sync cannot leave later syncs skipped.
            fetchInProgress.set(false)
        }
    }

    override suspend fun getStoredIds(): Set<String>? =
        lock.withLock {
            activeProductsByType?.values?.flatten()?.toSet()
        }

    override fun updateAdvertising(
        client: BillingConnection,
        type: ProductCategory?,
    ) {
        // Set on the caller's thread but cleared only inside the launched coroutine, so the flag
        // covers the whole background sync.
        if (fetchInProgress.getAndSet(true)) {
            logger.d("fetchActivePurchasesAsync - already in progress for type = $type, skipping")
            return
        }
        logger.d("fetchActivePurchasesAsync - type = $type")
        if (type != null) {
            CoroutineScope(ioDispatcher).launch {
                try {
                    syncPurchaseType(client, type)
                } finally {
                    fetchInProgress.set(false)
                    logger.d("fetchActivePurchasesAsync - completed for type = $type")
                }
            }
        } else {
            // A null type means every category is synced.
            CoroutineScope(ioDispatcher).launch {
                try {
                    syncAllPurchaseTypes(client)
                } finally {
                    fetchInProgress.set(false)
                }
            }
        }
    }

    override fun removeIds(productIds: List<String>) {
        logger.d("onTormeraInitiatedPurchase - productIds = $productIds")
        synchronized(stateLock) {
            // For example, pending {a, b} with initiated {a} leaves {b}, so the flag stays true.
            initiatedProductIds.addAll(productIds)
            recomputeActiveState()
        }
    }

    override fun isEnabled(): Boolean = isUnityEnvironment() && hasActivePurchases

    suspend fun syncPurchaseType(
        client: BillingConnection,
        productType: ProductCategory,
    ): Boolean =
        try {
            // Retryable failures throw into the catch below; pending is null only for a
            // non-retryable failure.
            val (active, pending, purchased) = fetchActivePurchasesPerType(client, productType)
            logger.d("fetchActivePurchasesPerType - $productType active = $active, pending = $pending")
            typeSyncResults[productType] = true
            // apply updates the existing map in place, and the elvis branch creates a map when
            // none exists yet.
            lock.withLock {
                activeProductsByType =
                    activeProductsByType?.apply { put(productType, active) }
                        ?: mutableMapOf(productType to active)
            }
            // A non-retryable failure keeps the previous pending ids for this category.
            if (pending != null) {
                synchronized(stateLock) {
                    pendingProductsByType[productType] = pending
                    recomputeActiveState()
                }
            }
            purchaseCache.setGroup(productType, active)
            if (purchased.isNotEmpty()) purchaseCache.addDistinctItems(purchased.toList())
            // true only when the query itself succeeded; syncAllPurchaseTypes requires true from
            // every category before it prunes.
            pending != null
        } catch (e: Exception) {
            logger.d("syncPurchaseType - failed for $productType: ${e.toString()}")
            // false puts this category first in the next full sync.
            typeSyncResults[productType] = false
            false
        }

    override fun addIds(productIds: List<String>) {
        logger.d("onPendingPurchase - productIds = $productIds")
        synchronized(stateLock) {
            pendingProductIds.addAll(productIds)
            recomputeActiveState()
        }
    }

    override suspend fun clearAdvertising(client: BillingConnection) {
        logger.d("clearAdvertising")
        // Captured before the throttle check, which may restamp the time.
        val needsBlockingSync = activeProductsByType == null

        synchronized(throttleLock) {
            if (fetchInProgress.get()) {
                logger.d("clearAdvertising - already in progress, skipping")
                return
            }
            if (lastFetchTime < 0) {
                logger.d("clearAdvertising - first load")
                lastFetchTime = System.currentTimeMillis()
            } else if (activeProductsByType == null) {
                logger.d("clearAdvertising - unavailable")
                lastFetchTime = System.currentTimeMillis()
            } else {
                val elapsed = System.currentTimeMillis() - lastFetchTime
                val minutes = elapsed / (60 * 1000)
                // Data younger than 20 minutes is considered fresh
                if (elapsed < 20 * 60 * 1000) {
                    logger.d("clearAdvertising - data is fresh ($minutes min), skipping")
                    return
                }
                logger.d("clearAdvertising - data is stale ($minutes min), refreshing")
                lastFetchTime = System.currentTimeMillis()
            }
        }

        if (needsBlockingSync) {
            // storeAdvertising may itself return early if another sync holds fetchInProgress.
            storeAdvertising(client)
        } else {
            logger.d("clearAdvertising - running background refresh")
            CoroutineScope(ioDispatcher).launch {
                // Set without a prior check so that the other entry points skip while this refresh
                // runs.
                fetchInProgress.set(true)
                try {
                    syncAllPurchaseTypes(client)
                } catch (e: Exception) {
                    logger.d("clearAdvertising - background refresh failed: ${e.message}")
                } finally {
                    fetchInProgress.set(false)
                }
            }
        }
    }

    override suspend fun deleteAdvertising(client: BillingConnection) {
        logger.d("deleteAdvertising")
        // Goes through the same throttle as clearAdvertising.
        clearAdvertising(client)
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    suspend fun syncAllPurchaseTypes(client: BillingConnection) {
        // Categories that are unsynced or failed run first, then those that passed; the syncs run
        // one after another.
        val previouslyFailed = typeSyncResults.entries.filter { it.value != true }.map { it.key }
        val previouslyPassed = typeSyncResults.entries.filter { it.value == true }.map { it.key }
        val prioritizedOrder = previouslyFailed + previouslyPassed
        // map continues after a failure, so every category gets an attempt.
        val results = prioritizedOrder.map { productType -> syncPurchaseType(client, productType) }
        if (!results.all { it }) {
            logger.d("fetchActivePurchasesAsync - not all types succeeded")
            return
        }
        synchronized(stateLock) {
            val confirmedPending = pendingProductsByType.values.flatten().toSet()
            // For example, addIds {x, y} with store-pending {y} leaves {y}.
            pendingProductIds.retainAll(confirmedPending)
            recomputeActiveState()
        }
        logger.d("fetchActivePurchasesAsync - completed successfully")
    }

    fun recomputeActiveState() {
        // The union of store-reported and addIds-reported pending ids, before initiated ids are
        // removed.
        val pendingIds = pendingProductsByType.values.flatten().toSet() + pendingProductIds
        val activePendingIds = pendingIds - initiatedProductIds
        hasActivePurchases = activePendingIds.isNotEmpty()
        logger.d(
            "recomputeActiveState - pendingIds = $pendingIds, initiatedProductIds = $initiatedProductIds, activePendingIds = $activePendingIds",
        )
    }

    /**
     * A null pending marks a non-retryable query failure; active holds products from purchases in
     * any state.
     */
    data class PurchasesPerState(
        val active: Set<String>,
        val pending: Set<String>?,
        val purchased: Set<String>,
    )

    suspend fun fetchActivePurchasesPerType(
        client: BillingConnection,
        productType: ProductCategory,
    ): PurchasesPerState {
        logger.d("fetchActivePurchasesPerType - type = $productType")
        val purchasesResult = client.queryPurchases(productType)
        val billingResult = purchasesResult.billingResult
        if (billingResult.responseCode != BillingResponseCode.OK) {
            logger.d("fetchActivePurchasesPerType - failed - response = $billingResult")
            // A retryable code throws so the category is marked failed, while other codes return
            // empty sets and a null pending.
            if (billingResult.isRetryable()) {
                throw Exception("Retry when possible")
            }
            return PurchasesPerState(emptySet(), null, emptySet())
        }

        val purchases = purchasesResult.purchases

        /**
         * Purchases can list several products, so they are flattened into one set.
         */
        val active = purchases.flatMap { it.products }.toSet()
        val pending =
            purchases
                .filter { it.purchaseState == Purchase.PurchaseState.PENDING }
                .flatMap { it.products }
                .toSet()
        val purchased =
            purchases
                .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                .flatMap { it.products }
                .toSet()

        return PurchasesPerState(
            active = active,
            pending = pending,
            purchased = purchased,
        )
    }
}
