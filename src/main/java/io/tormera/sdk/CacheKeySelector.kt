/*
 * Picks an ad bundle's cache key, which is the id of its ad.
 */
package io.tormera.sdk

internal object CacheKeySelector : Function1<AdBundle, String> {
    override fun invoke(p1: AdBundle): String {
        return p1.ad.id
    }
}
