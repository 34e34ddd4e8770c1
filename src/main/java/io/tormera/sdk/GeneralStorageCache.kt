package io.tormera.sdk

/**
 * Thread-safe access to the stored time sync state.
 * Every write is persisted through [storage].
 */
internal class GeneralStorageCache(
    private val storage: ConfigStore,
) {

    private val lock = Any()

    /**
     * Loaded once at construction. Reads are then served from memory.
     */
    private val data: GeneralStorageData = storage.getConfig()

    var serverTimeSync: TimeSyncState
        get() = synchronized(lock) { data.serverTimeSync }
        set(value) = synchronized(lock) {
            // Persisting under the lock keeps stored writes in the same order as in-memory writes.
            data.serverTimeSync = value
            storage.setConfig(data)
        }
}
