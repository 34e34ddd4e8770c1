/*
 * Clears the cache entry for each listed item in turn; an empty list does nothing.
 */
package io.tormera.sdk

suspend fun ImageCache.clearCaches(remote: List<String>) {
    for (item in remote) {
        clearCache(item)
    }
}
