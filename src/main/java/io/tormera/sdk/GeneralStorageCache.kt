package io.tormera.sdk

/**
 * Thread-safe access to the stored time sync state.
 * Every write is persisted through [storage].
 */
internal class GeneralStorageCache(
    private val storage: Storage,
) {

    val lock = Any()

    /**
     * Loaded once at construction. Reads are then served from memory.
     */
    private val data: GeneralStorageData = storage.generalStorage

    var serverTimeSync: TimeSyncState?
        get() = synchronized(lock) { data.serverTimeSync }
        set(value) = synchronized(lock) {
            // Persisting under the lock keeps stored writes in the same order as in-memory writes.
            data.serverTimeSync = value
            storage.generalStorage = data
        }

    /**
     * Whether install_info has been tracked; setFlagIfNotSet marks it and answers true for the
     * one caller that did.
     */
    fun isFlagSet(): Boolean = synchronized(lock) { data.isInstallInfoTracked }

    fun setFlagIfNotSet(): Boolean = synchronized(lock) {
        if (data.isInstallInfoTracked) {
            false
        } else {
            data.isInstallInfoTracked = true
            storage.generalStorage = data
            true
        }
    }
}
