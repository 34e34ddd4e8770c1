package io.tormera.sdk

/**
 * Applies [Manifest] snapshots to the token, meta and rate limit holders and
 * notifies observers. The snapshot cached in storage is applied on construction.
 */
internal class ManifestCache(storage: Storage) : ObserverRegistry<Manifest?>(TaggedLogger(ClassNameResolver.resolve(ManifestCache::class.java))), ResultConsumer {
    private val tokenCache = TokenCache()
    private val metaHolder: StateHolder =
        StateHolder.getInstance()
    private val rateLimitHolder = RateLimitHolder()
    var hasManifest = false
        private set

    init {
        // The init block runs after the store fields above it are set, so restoreFrom can fill
        // them.
        restoreFrom(storage.manifest?.manifest)
    }

    override fun accept(data: Manifest) {
        applyData(data)
    }

    fun applyData(data: Manifest?) {
        syncStores(data)
        restoreFrom(data)
    }

    fun restoreFrom(w: Manifest?) {
        syncStores(w)
        // Observers are notified after the stores are updated, so they read the new values. A null
        // manifest clears all three stores and is passed on as null.
        dispatch(w)
    }

    fun syncStores(w: Manifest?) {
        tokenCache.reference.set(w?.token)
        metaHolder.reference.set(w?.meta)
        rateLimitHolder.reference.set(w?.config?.tracker)
        // This is true only while a manifest is applied.
        hasManifest = w != null
    }

}
