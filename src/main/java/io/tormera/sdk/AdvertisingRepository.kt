/*
 * Converts domain Ad objects to StorableAdvertising rows and back, and pushes each resulting ad
 * list to the AdQueue. The store method writes rows first and then hands the same Ad list to
 * cacheUpdater.accept. The loadAll method reads every row, rebuilds the Ads and also ends with
 * accept. The purchase variant survives the round trip only as a ProductDetailsState, so the two
 * mappings must stay in step. The getCached, getActive and getInactive methods consult only the
 * AdvertisingFilter, never the database.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.storage.database.StorableAdvertising
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Keeps the ads stored in the database and the in-memory ad cache in sync.
 */
internal class AdvertisingRepository(
    private val database: ListLoaderBase<StorableAdvertising>,
    private val cache: AdvertisingFilter,
    private val cacheUpdater: AdQueue,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher,
) : AdvertisingService {
    /**
     * Each Product variant is written with a matching status, and loadAll rebuilds the
     * variant from that status alone. A LOADED row must carry productId, productType, price and
     * offers, and the three error statuses must carry errorCode, or loading will throw on its
     * non-null assertions. A null ad type is stored as an empty string.
     */
    override suspend fun store(ads: List<Ad>) {
        // All rows go to the database in one insertAsync call as a vararg array. If that call
        // throws, accept below is never reached and the cache keeps its old content.
        database.insertAsync(*ads.map { ad ->
            val purchase = ad.inAppPurchase
            // The ad type is stored through toString and read back with toIntOrNull. For example,
            // 3 becomes "3" and then 3 again, while any string that does not parse comes back as
            // 0.
            StorableAdvertising(
                id = ad.id,
                type = ad.type.toString(),
                contentType = ad.contentType,
                duration = ad.duration,
                source = StorableAdSource(ad.source.high, ad.source.med, ad.source.low),
                config = StorableAdConfig(
                    ad.config.cpi,
                    ad.config.skip?.let { AdSkip(it.countdown, it.delay) },
                    ad.config.prompt?.let { AdPrompt(it.playback, it.dismiss) },
                    ad.config.audioMuted
                ),
                auction = Auction(ad.auction.bidCpi, ad.auction.bidCpm, ad.auction.platform),
                inAppPurchase = StorableInAppPurchase(
                    productId = purchase.productId,
                    type = purchase.type,
                    iconUrl = purchase.iconUrl,
                    state = when (purchase) {
                        is Product.OfferProduct -> ProductDetailsState.LOADED
                        is Product.SimpleProduct -> ProductDetailsState.NOT_LOADED
                        is Product.BillingConnectionErrorProduct -> ProductDetailsState.INVALID_BILLING_CONNECTION_ERROR
                        is Product.BillingInternalErrorProduct -> ProductDetailsState.INVALID_BILLING_INTERNAL_ERROR
                        is Product.MissingDetailsProduct -> ProductDetailsState.INVALID_MISSING_PRODUCT_DETAILS_ERROR
                        is Product.InvalidProduct -> ProductDetailsState.INVALID
                    },
                    name = purchase.displayName,
                    description = purchase.description,
                    offers = (purchase as? Product.OfferProduct)?.offers,
                    errorCode = (purchase as? Product.InvalidProduct)?.errorCode,
                    errorMessage = (purchase as? Product.InvalidProduct)?.errorMessage,
                    webShopUrl = purchase.webShopUrl,
                    gameProductId = purchase.gameProductId,
                    externalId = purchase.externalId,
                    productName = purchase.productName,
                    productDescription = purchase.productDescription,
                ),
                asset = Ad.Asset.toStorable(ad.asset),
                campaignId = ad.campaignId,
                isOutdated = ad.isOutdated,
                shouldSurface = ad.shouldSurface,
                htmlOverlayUrl = ad.htmlOverlayUrl,
                htmlOverlay = ad.htmlOverlay?.let { Ad.Asset.toStorable(it) }
            )
        }.toTypedArray())

        // The cache receives the caller's Ad objects as given, not objects rebuilt from the stored
        // rows.
        cacheUpdater.accept(ads)
    }

    override suspend fun deleteAll(ids: List<Ad>) {
        // Only the ad ids reach the database, and the database call runs before the queue sees the
        // ads.
        database.notifyTables(ids.map { it.id })

        // The queue gets the full Ad objects, not just their ids.
        cacheUpdater.enqueue(ids)
    }

    /**
     * A row missing any one of source, config, auction, inAppPurchase or asset is dropped. For
     * example, 10 stored rows with one null asset yield 9 ads.
     */
    override suspend fun loadAll() {
        // Convert db->domain objects incl. Config.
        val ads = database.load().mapNotNull { ad ->
            if (ad.source == null ||
                ad.config == null ||
                ad.auction == null ||
                ad.inAppPurchase == null ||
                ad.asset == null
            ) {
                // Such rows are skipped without an error, so the result can be shorter than the
                // table.
                null
            } else {
                val purchase = ad.inAppPurchase
                Ad(
                    id = ad.id,
                    type = ad.type.toIntOrNull() ?: 0,
                    contentType = ad.contentType,
                    duration = ad.duration,
                    source = AdvertisingSource(ad.source.high, ad.source.med, ad.source.low),
                    config = AdvertisingConfig(
                        ad.config.cpi,
                        ad.config.skip?.let { AdvertisingConfig.Skip(it.countdown, it.delay) },
                        ad.config.prompt?.let { AdvertisingConfig.Prompt(it.playback, it.dismiss) },
                        ad.config.audioMuted
                    ),
                    auction = AdvertisingAuction(ad.auction.cpi, ad.auction.cpm, ad.auction.platform),
                    // A null state, or a LOADED row without offers, throws out of mapNotNull. The
                    // whole load then aborts and the cache is not updated.
                    inAppPurchase = when (purchase.state!!) {
                        // The name is passed once as stored and once through orEmpty, so a null
                        // name becomes an empty string in that slot. Slots for data that is never
                        // stored are filled with null.
                        ProductDetailsState.LOADED -> Product.OfferProduct(
                            purchase.productId!!, purchase.type!!, purchase.name, purchase.description,
                            purchase.name.orEmpty(), null, purchase.offers!!, null, null, purchase.iconUrl, null,
                        )
                        ProductDetailsState.NOT_LOADED -> Product.SimpleProduct(
                            purchase.productId!!, purchase.type!!, purchase.name, purchase.description,
                            null, null, purchase.iconUrl, null,
                        )
                        ProductDetailsState.INVALID -> Product.InvalidProduct(
                            purchase.productId!!, purchase.type!!, purchase.name, purchase.description,
                            null, null, null, null, purchase.iconUrl, null,
                        )
                        // The three error statuses read errorCode with a non-null assertion, so a
                        // row with one of these statuses but no code aborts the whole load.
                        ProductDetailsState.INVALID_BILLING_CONNECTION_ERROR -> Product.BillingConnectionErrorProduct(
                            purchase.productId!!, purchase.type!!, purchase.name, purchase.description,
                            purchase.errorCode!!, purchase.errorMessage, null, null, purchase.iconUrl, null,
                        )
                        ProductDetailsState.INVALID_BILLING_INTERNAL_ERROR -> Product.BillingInternalErrorProduct(
                            purchase.productId!!, purchase.type!!, purchase.name, purchase.description,
                            purchase.errorCode!!, purchase.errorMessage, null, null, purchase.iconUrl, null,
                        )
                        ProductDetailsState.INVALID_MISSING_PRODUCT_DETAILS_ERROR -> Product.MissingDetailsProduct(
                            purchase.productId!!, purchase.type!!, purchase.name, purchase.description,
                            purchase.errorCode!!, purchase.errorMessage, null, null, purchase.iconUrl, null,
                        )
                    }.apply {
                        // These five fields are set after construction, so every variant gets them
                        // whatever its status.
                        webShopUrl = purchase.webShopUrl
                        gameProductId = purchase.gameProductId
                        externalId = purchase.externalId
                        productName = purchase.productName
                        productDescription = purchase.productDescription
                    },
                    campaignId = ad.campaignId,
                    isOutdated = ad.isOutdated,
                    shouldSurface = ad.shouldSurface,
                    // A missing stored asset, or one without a path, maps to no asset.
                    asset = Ad.Asset.fromStorable(ad.asset),
                    htmlOverlayUrl = ad.htmlOverlayUrl,
                    // A null stored overlay stays null; a present one maps by the same rule.
                    htmlOverlay = ad.htmlOverlay?.let { Ad.Asset.fromStorable(it) },
                )
            }
        }

        // Updating internals.
        cacheUpdater.accept(ads)
    }

    /**
     * The in-memory flush runs synchronously before the database wipe is launched.
     */
    override fun clear() {
        // Clear in-memory storage.
        cacheUpdater.flush()

        // Nuke DB.
        CoroutineScope(ioDispatcher).launch {
            // The wipe runs in a new scope on ioDispatcher and is not awaited, so clear returns
            // before the database is emptied. A loadAll issued right away may still read old rows.
            database.flush()
        }
    }

    override fun getCached(): List<Ad> {
        // A null result from the cache is turned into an empty list, so callers never get null.
        return cache.get() ?: emptyList()
    }

    override fun getActive(): List<Ad> {
        // Active ads are those not marked outdated, and getInactive uses the opposite test on the
        // same flag.
        return cache.filter { !it.isOutdated }
    }

    override fun getInactive(): List<Ad> {
        return cache.filter { it.isOutdated }
    }
}
