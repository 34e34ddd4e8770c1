package io.tormera.sdk

/**
 * A store of the SDK's state values, each kept under its StorageKey.
 */
interface KeyValueStore {
    fun get(key: StorageKey): Any?

    fun put(key: StorageKey, value: Any?)
}
