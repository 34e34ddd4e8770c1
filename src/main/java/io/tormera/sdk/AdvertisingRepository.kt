package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the ads stored in the database and the in-memory ad cache in sync.
 */
class AdvertisingRepository(
    private val database: ListLoaderBase<StorableAdvertising>,
    private val cache: ListCache,
    private val cacheUpdater: CacheUpdater,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : AdsSource {
    /**
     * Each InAppPurchase variant is written with a matching status, and loadAll rebuilds the
     * variant from that status alone. A LOADED row must carry productId, productType, price and
     * offers, and the three error statuses must carry errorCode, or loading will throw on its
     * non-null assertions. A null ad type is stored as an empty string.
     */
    override suspend fun store(ads: List<Ad>) {
        // The database insert is issued before the cache is updated with the same list. An empty
        // list still goes through both calls. A null htmlOverlay is stored as null, not as an
        // empty asset.
        database.insertAsync(*ads.map { ad ->
            StorableAdvertising(
                id = ad.id,
                type = ad.type?.toString() ?: "",
                contentType = ad.contentType,
                duration = ad.duration,
                source = StorableAdSource(
                    obvious = ad.source.high,
                    smart = ad.source.med,
                    blind = ad.source.low
                ),
                config = StorableAdConfig(
                    ad.config.weight,
                    ad.config.size?.let { StorableSize(it.width, it.height) },
                    ad.config.flags?.let { StorableFlags(it.primary, it.secondary) },
                    ad.config.enabled
                ),
                auction = StorableAuction(
                    ad.auction.price,
                    ad.auction.priority,
                    ad.auction.currency
                ),
                inAppPurchase = when (val purchase = ad.inAppPurchase) {
                    is InAppPurchase.Loaded -> StorableInAppPurchase(
                        productId = purchase.productId,
                        productType = purchase.productType,
                        title = purchase.title,
                        status = StorablePurchaseStatus.LOADED,
                        price = purchase.price,
                        formattedPrice = purchase.formattedPrice,
                        offers = purchase.offers,
                        description = purchase.description,
                        iconUrl = purchase.iconUrl,
                        callToAction = purchase.callToAction,
                        trackingId = purchase.trackingId,
                        payload = purchase.payload
                    )
                    is InAppPurchase.NotLoaded -> StorableInAppPurchase(
                        productId = purchase.productId,
                        productType = purchase.productType,
                        title = purchase.title,
                        status = StorablePurchaseStatus.NOT_LOADED,
                        description = purchase.description,
                        iconUrl = purchase.iconUrl,
                        callToAction = purchase.callToAction,
                        trackingId = purchase.trackingId,
                        payload = purchase.payload
                    )
                    is InAppPurchase.BillingConnectionError -> StorableInAppPurchase(
                        productId = purchase.productId,
                        productType = purchase.productType,
                        title = purchase.title,
                        status = StorablePurchaseStatus.INVALID_BILLING_CONNECTION_ERROR,
                        errorCode = purchase.errorCode,
                        errorMessage = purchase.errorMessage,
                        description = purchase.description,
                        iconUrl = purchase.iconUrl,
                        callToAction = purchase.callToAction,
                        trackingId = purchase.trackingId,
                        payload = purchase.payload
                    )
                    is InAppPurchase.BillingInternalError -> StorableInAppPurchase(
                        productId = purchase.productId,
                        productType = purchase.productType,
                        title = purchase.title,
                        status = StorablePurchaseStatus.INVALID_BILLING_INTERNAL_ERROR,
                        errorCode = purchase.errorCode,
                        errorMessage = purchase.errorMessage,
                        description = purchase.description,
                        iconUrl = purchase.iconUrl,
                        callToAction = purchase.callToAction,
                        trackingId = purchase.trackingId,
                        payload = purchase.payload
                    )
                    is InAppPurchase.MissingProductDetailsError -> StorableInAppPurchase(
                        productId = purchase.productId,
                        productType = purchase.productType,
                        title = purchase.title,
                        status = StorablePurchaseStatus.INVALID_MISSING_PRODUCT_DETAILS_ERROR,
                        errorCode = purchase.errorCode,
                        errorMessage = purchase.errorMessage,
                        description = purchase.description,
                        iconUrl = purchase.iconUrl,
                        callToAction = purchase.callToAction,
                        trackingId = purchase.trackingId,
                        payload = purchase.payload
                    )
                    is InAppPurchase.Invalid -> StorableInAppPurchase(
                        productId = purchase.productId,
                        productType = purchase.productType,
                        title = purchase.title,
                        status = StorablePurchaseStatus.INVALID,
                        description = purchase.description,
                        iconUrl = purchase.iconUrl,
                        callToAction = purchase.callToAction,
                        trackingId = purchase.trackingId,
                        payload = purchase.payload
                    )
                },
                asset = Ad.Asset.toStorable(ad.asset),
                campaignId = ad.campaignId,
                isOutdated = ad.isOutdated,
                shouldSurface = ad.shouldSurface,
                htmlOverlayUrl = ad.htmlOverlayUrl,
                htmlOverlay = ad.htmlOverlay?.let { Ad.Asset.toStorable(it) }
            )
        }.toTypedArray())

        cacheUpdater.update(ads)
    }

    /**
     * Rows are deleted by id, and the cache updater is then given the same list of removed ads.
     */
    override suspend fun deleteAll(ids: List<Ad>) {
        database.deleteAll(ids.map { it.id })

        cacheUpdater.update(ids)
    }

    override suspend fun loadAll() {
        // Convert db->domain objects incl. Config.
        val ads = database.load().mapNotNull { ad ->
            if (ad.source == null ||
                ad.config == null ||
                ad.auction == null ||
                ad.inAppPurchase == null ||
                ad.asset == null
            ) {
                // Rows missing source, config, auction, inAppPurchase or asset are dropped without
                // logging, so the loaded list can be shorter than the table.
                null
            } else {
                // The null check above lets this be read as non-null.
                val purchase = ad.inAppPurchase
                // The type is matched by toString, the same form that store writes, so a stored
                // string that matches no AdType loads as a null type.
                Ad(
                    id = ad.id,
                    type = AdType.values().firstOrNull { it.toString() == ad.type },
                    contentType = ad.contentType,
                    duration = ad.duration,
                    source = AdSource(
                        ad.source.obvious,
                        ad.source.smart,
                        ad.source.blind
                    ),
                    config = AdConfig(
                        ad.config.weight,
                        ad.config.size?.let { AdConfig.Size(it.width, it.height) },
                        ad.config.flags?.let { AdConfig.Flags(it.primary, it.secondary) },
                        ad.config.enabled
                    ),
                    auction = Auction(
                        ad.auction.price,
                        ad.auction.priority,
                        ad.auction.currency
                    ),
                    inAppPurchase = when (purchase.status!!) {
                        // A null status, or a null required field for that status, throws out of
                        // mapNotNull. The whole load then aborts and the cache is not updated.
                        StorablePurchaseStatus.LOADED -> InAppPurchase.Loaded(
                            purchase.productId!!,
                            purchase.productType!!,
                            purchase.title,
                            purchase.description,
                            purchase.price!!,
                            purchase.formattedPrice,
                            purchase.offers!!,
                            purchase.iconUrl,
                            purchase.callToAction,
                            purchase.trackingId,
                            purchase.payload
                        )
                        StorablePurchaseStatus.NOT_LOADED -> InAppPurchase.NotLoaded(
                            purchase.productId!!,
                            purchase.productType!!,
                            purchase.title,
                            purchase.description,
                            purchase.iconUrl,
                            purchase.callToAction,
                            purchase.trackingId,
                            purchase.payload
                        )
                        // Stored error fields are not read back for INVALID, matching store, which
                        // writes none for this variant.
                        StorablePurchaseStatus.INVALID -> InAppPurchase.Invalid(
                            purchase.productId!!,
                            purchase.productType!!,
                            purchase.title,
                            purchase.description,
                            null,
                            null,
                            purchase.iconUrl,
                            purchase.callToAction,
                            purchase.trackingId,
                            purchase.payload
                        )
                        StorablePurchaseStatus.INVALID_BILLING_CONNECTION_ERROR -> InAppPurchase.BillingConnectionError(
                            purchase.productId!!,
                            purchase.productType!!,
                            purchase.title,
                            purchase.description,
                            purchase.errorCode!!,
                            purchase.errorMessage,
                            purchase.iconUrl,
                            purchase.callToAction,
                            purchase.trackingId,
                            purchase.payload
                        )
                        StorablePurchaseStatus.INVALID_BILLING_INTERNAL_ERROR -> InAppPurchase.BillingInternalError(
                            purchase.productId!!,
                            purchase.productType!!,
                            purchase.title,
                            purchase.description,
                            purchase.errorCode!!,
                            purchase.errorMessage,
                            purchase.iconUrl,
                            purchase.callToAction,
                            purchase.trackingId,
                            purchase.payload
                        )
                        StorablePurchaseStatus.INVALID_MISSING_PRODUCT_DETAILS_ERROR -> InAppPurchase.MissingProductDetailsError(
                            purchase.productId!!,
                            purchase.productType!!,
                            purchase.title,
                            purchase.description,
                            purchase.errorCode!!,
                            purchase.errorMessage,
                            purchase.iconUrl,
                            purchase.callToAction,
                            purchase.trackingId,
                            purchase.payload
                        )
                    },
                    campaignId = ad.campaignId,
                    isOutdated = ad.isOutdated,
                    shouldSurface = ad.shouldSurface,
                    // An empty stored asset, or one without a URL, maps to no asset.
                    asset = if (ad.asset.isEmpty) {
                        Ad.Asset.None
                    } else {
                        ad.asset.url?.let { Ad.Asset.Remote(it) } ?: Ad.Asset.None
                    },
                    htmlOverlayUrl = ad.htmlOverlayUrl,
                    htmlOverlay = ad.htmlOverlay?.let { overlay ->
                        if (overlay.isEmpty) {
                            // A null stored overlay stays null. Only a present one becomes None or
                            // Remote, by the same rule as the asset.
                            Ad.Asset.None
                        } else {
                            overlay.url?.let { Ad.Asset.Remote(it) } ?: Ad.Asset.None
                        }
                    },
                )
            }
        }

        // Updating internals.
        cacheUpdater.update(ads)
    }

    /**
     * The in-memory cache is cleared before this returns. The database flush runs later on
     * ioDispatcher in a new scope that nothing waits for, so a load right after clear can still
     * read old rows.
     */
    override fun clear() {
        // Clear in-memory storage.
        cacheUpdater.clear()

        // Nuke DB.
        CoroutineScope(ioDispatcher).launch {
            database.flush()
        }
    }

    override fun getCached(): List<Ad> {
        // A null from the cache is returned as an empty list.
        return cache.getAll() ?: emptyList()
    }

    override fun getActive(): List<Ad> {
        return cache.select { it.isOutdated }
    }

    override fun getInactive(): List<Ad> {
        return cache.select { !it.isOutdated }
    }
}
