/*
 * Keeps ads in a concurrent map, where accept adds or replaces entries by id, enqueue removes the
 * listed ids and flush empties it. Each read copies and sorts the current values.
 */
package io.tormera.sdk

import java.util.concurrent.ConcurrentHashMap

/**
 * In-memory ad cache keyed by ad id. Queries return the cached ads ordered
 * by descending CPI, then by id.
 */
internal class InMemoryAdCache : AdvertisingFilter, AdQueue {

    private val adsCache = ConcurrentHashMap<String, Ad>()

    private val iabCpiComparator: Comparator<Ad> = run {
        // Arguments are swapped so that higher CPI sorts first, and ties fall back to id order.
        // For example, CPI 2.0 comes before 1.5, and two ads at 1.5 order by id.
        val byCpi = Comparator<Ad> { a, b -> b.config.cpi.compareTo(a.config.cpi) }
        Comparator { a, b ->
            val cpiCompare = byCpi.compare(a, b)
            if (cpiCompare != 0) cpiCompare else a.id.compareTo(b.id)
        }
    }

    override fun filter(predicate: (Ad) -> Boolean): List<Ad> =
        adsCache.values.filter(predicate).sortedWith(iabCpiComparator)

    override fun get(): List<Ad> =
        adsCache.values.sortedWith(iabCpiComparator)

    override fun accept(data: Any) {
        @Suppress("UNCHECKED_CAST")
        val ads = data as List<Ad>
        ads.forEach { ad -> adsCache[ad.id] = ad }
    }

    override fun enqueue(data: List<Ad>) {
        data.forEach { adsCache.remove(it.id) }
    }

    override fun flush() {
        adsCache.clear()
    }
}
