/*
 * Passes the given ads' ids to the asset store. Then it passes their distinct icon URLs to the
 * image loader, leaving out any icon still used by an ad in the repository's cache.
 */
package io.tormera.sdk

internal class AssetCleanupTask(
    private val assetCache: FileStore,
    private val imageCache: ImageCache,
    private val adRepository: AdvertisingService,
    private val logger: Logger,
) : AdAssetCacheCleaner {
    override suspend fun cleanImageCache(ads: List<Ad>) {
        logger.debug(ads.joinToString { it.id })
        assetCache.deleteFiles(ads.map(Ad::id))
        val iconsForDeletion: List<String> = getIconUrls(ads).distinct().let { urlsForDeletion ->
            val inventory: List<Ad> = adRepository.getCached()
            // For example, with ads using icons x and y and a cached inventory using x, only y is
            // left for deletion.
            urlsForDeletion.filterNot(getIconUrls(inventory).toSet()::contains)
        }
        logger.debug("cleanImageCache - iconsForDeletion = ${iconsForDeletion.joinToString()}")
        imageCache.clearCaches(iconsForDeletion)
    }

    /**
     * Ads whose purchase has no icon are skipped.
     */
    public fun getIconUrls(list: List<Ad>): List<String> = list.mapNotNull { ad: Ad -> ad.inAppPurchase.iconUrl }
}
