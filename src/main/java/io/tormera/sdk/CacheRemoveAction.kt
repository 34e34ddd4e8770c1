/*
 * When invoked as a function, drops the observer registered under key.
 */
package io.tormera.sdk

class CacheRemoveAction(
    private val cache: ObserverHub<Any>,
    private val key: String,
) : () -> Unit {

    override fun invoke() {
        cache.observers.remove(key)
    }
}
