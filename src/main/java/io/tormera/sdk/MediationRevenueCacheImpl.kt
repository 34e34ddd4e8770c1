/*
 * Keeps the latest mediation load revenue per ad type and identifier, and exposes the entries
 * sorted by timestamp. onMediationEvent changes the map under a mutex and rebuilds the sorted
 * snapshot that get() returns.
 */
package io.tormera.sdk

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal class MediationRevenueCacheImpl(
    private val currentTimeMillis: () -> Long = io.tormera.sdk.currentTimeMillis
) : MediationRevenueCache {
    private val mutex = Mutex()
    /**
     * Keyed by the (ad_type, identifier) pair from the event params, so each pair holds at most
     * one entry.
     */
    private val cache = LinkedHashMap<Pair<String, String>, MediationRevenue>()

    /**
     * The list is rebuilt under the mutex and published through a volatile field, so get() reads it
     * without locking.
     */
    @Volatile
    private var sortedRevenues: List<MediationRevenue> = emptyList()

    override fun get(): List<MediationRevenue> = sortedRevenues

    override suspend fun onMediationEvent(event: MediationEvent) {
        // Other event types leave the cache unchanged.
        if (event.type != "mediation_load_succeeded" && event.type != "mediation_load_failed") {
            return
        }

        val adType = event.params["ad_type"] as? String
        val identifier = event.params["identifier"] as? String
        if (adType.isNullOrEmpty() || identifier.isNullOrEmpty()) {
            return
        }

        val key = adType to identifier

        // A failed load drops any earlier revenue for that pair.
        if (event.type == "mediation_load_failed") {
            mutex.withLock {
                cache.remove(key)
                sortedRevenues = cache.values.sortedBy { it.getTimestamp() }
            }
            return
        }

        // Numbers and numeric strings are both accepted, so "0.25" gives 0.25. "abc", NaN,
        // infinity or -1 end the call, and any earlier entry for the pair stays.
        val revenue = when (val rawRevenue = event.params["revenue"]) {
            is Number -> rawRevenue.toDouble()
            is String -> rawRevenue.toDoubleOrNull()
            else -> null
        }?.takeIf { it.isFinite() && it >= 0.0 } ?: return

        val storedRevenue = MediationRevenue(
            adType = adType,
            identifier = identifier,
            revenue = revenue,
            currencyCode = event.params["currency_code"] as? String,
            timestamp = currentTimeMillis()
        )

        mutex.withLock {
            // In a LinkedHashMap, removing before the put moves the key to the end of insertion
            // order. A plain put would keep its old position.
            cache.remove(key)
            cache[key] = storedRevenue
            sortedRevenues = cache.values.sortedBy { it.getTimestamp() }
        }
    }
}
