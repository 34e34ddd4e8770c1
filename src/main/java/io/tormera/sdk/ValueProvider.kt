package io.tormera.sdk

/**
 * Supplies the current value on each call to get.
 */
interface ValueProvider<T> {
    fun get(): T
}

/**
 * The app's meta from the manifest (MetaDTO), as StateHolder keeps it.
 */
internal typealias AppMeta = MetaDTO
