package io.tormera.sdk

/**
 * Thread-safe access to the stored time sync state.
 * Every write is persisted through [storage].
 */
internal class GeneralStorageCache(
    val storage: Storage,
) {

    val lock = Any()

    /**
     * Loaded once at construction. Reads are then served from memory.
     */
    val state: GeneralStorageData = storage.generalStorage

    var serverTimeSync: TimeSyncState?
        get() = synchronized(lock) { state.serverTimeSync }
        set(value) = synchronized(lock) {
            // Persisting under the lock keeps stored writes in the same order as in-memory writes.
            state.serverTimeSync = value
            storage.generalStorage = state
        }

    /**
     * Whether install_info has been tracked; setFlagIfNotSet marks it and answers true for the
     * one caller that did.
     */
    fun isFlagSet(): Boolean = synchronized(lock) { state.isInstallInfoTracked }

    fun setFlagIfNotSet(): Boolean = synchronized(lock) {
        if (state.isInstallInfoTracked) {
            false
        } else {
            state.isInstallInfoTracked = true
            storage.generalStorage = state
            true
        }
    }
}
