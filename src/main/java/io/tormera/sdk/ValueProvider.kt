package io.tormera.sdk

/**
 * Supplies the current value on each call to get.
 */
interface ValueProvider<T> {
    fun get(): T
}
