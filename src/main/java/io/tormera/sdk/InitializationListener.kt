package io.tormera.sdk

/**
 * Told how the SDK's initialization ended.
 */
interface InitializationListener {
    fun onInitialized()

    fun onInitializationError(error: InitError)
}

/**
 * Removes the assets of the given ads, and the icons no stored ad uses any more (AssetCleanupTask).
 */
internal interface AdAssetCacheCleaner {
    suspend fun cleanImageCache(ads: List<Ad>)
}
