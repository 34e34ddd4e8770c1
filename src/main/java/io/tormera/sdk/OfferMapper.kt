/*
 * Turns a fetched manifest into Ad objects and caps the result at the global cache's maxAds.
 * Entries that lack a URI, purchase metadata or every advertising source are dropped. Each kept
 * entry gets a product, a three-tier source with gaps filled, and settings from its own pricing or
 * from the global definition.
 */
package io.tormera.sdk

internal fun Manifest.toOffers(): List<Ad> {
    val cache = config.cache.global

    val offers = ads?.let { manifestAds ->
        val result = mutableListOf<Ad>()

        for (ad in manifestAds) {
            val definition = config.ads.global

            // Entries without a URI are dropped before any other work.
            if (ad.uri == null) continue

            // Blank display strings become null on the product, while the raw name and description
            // are kept on its mutable fields; an entry with no metadata is skipped.
            val simpleProduct = ad.inAppPurchase?.let { purchaseMeta ->
                Product.SimpleProduct(
                    productId = purchaseMeta.productId,
                    type = ProductType.fromValue(purchaseMeta.productType),
                    displayName = purchaseMeta.productName?.ifBlank { null },
                    description = purchaseMeta.productDescription?.ifBlank { null },
                    currency = purchaseMeta.currency?.ifBlank { null },
                    price = purchaseMeta.price?.ifBlank { null },
                    iconUrl = purchaseMeta.iconUrl,
                    localizedTitle = null,
                ).apply {
                    webShopUrl = purchaseMeta.webShopUrl
                    gameProductId = purchaseMeta.gameProductId
                    externalId = purchaseMeta.externalId
                    productName = purchaseMeta.productName
                    productDescription = purchaseMeta.productDescription
                }
            } ?: continue

            val uri = ad.uri
            // Missing sources fall back to the first one that is present
            val advertisingSource = uri?.let {
                // For example, with only the secondary set, all three tiers use it; with none set,
                // the entry is skipped.
                val firstAvailable = it.advertisingPrimary ?: it.advertisingSecondary ?: it.advertisingFallback
                if (firstAvailable == null) {
                    null
                } else {
                    val advertisingPrimary = it.advertisingPrimary ?: firstAvailable
                    val advertisingSecondary = it.advertisingSecondary ?: firstAvailable
                    val advertisingFallback = it.advertisingFallback ?: firstAvailable
                    AdvertisingSource(high = advertisingPrimary, med = advertisingSecondary, low = advertisingFallback)
                }
            } ?: continue

            // Without its own pricing, an ad gets zero cpi and the global definition, which then
            // decides skip, prompt and mute.
            val config = ad.config ?: Pricing(cpi = 0.0, definition = definition)

            // Type is the first code in Codes.values(2) whose format name matches the manifest
            // string, else 0. Skip settings exist only when skippable is explicitly true, and a
            // missing auction means zero bids.
            result.add(
                Ad(
                    id = ad.id,
                    type = ad.type?.let { type -> Codes.values(2).firstOrNull { code -> AdFormatUtils.getFormatName(code) == type } } ?: 0,
                    contentType = ad.contentType.orEmpty(),
                    duration = ad.duration ?: 0,
                    source = advertisingSource,
                    config = AdvertisingConfig(skip = config.definition?.takeIf { it.skippable == true }?.let { AdvertisingConfig.Skip(countdown = it.skipCountdown ?: 0, delay = it.skipDelay ?: 0) }, prompt = AdvertisingConfig.Prompt(playback = config.definition?.locked ?: false, dismiss = config.definition?.closeButton ?: false), cpi = config.cpi, audioMuted = config.definition?.mute ?: false),
                    auction = ad.auction?.let { auction -> AdvertisingAuction(bidCpi = auction.cpi ?: 0.0, bidCpm = auction.cpm ?: 0, platform = auction.platform.orEmpty()) } ?: AdvertisingAuction(bidCpi = 0.0, bidCpm = 0, platform = ""),
                    inAppPurchase = simpleProduct,
                    campaignId = ad.campaignId,
                    false,
                    shouldSurface = ad.shouldSurface ?: false,
                    Ad.Asset.Empty,
                    htmlOverlayUrl = ad.htmlOverlayUrl,
                    htmlOverlay = if (ad.htmlOverlayUrl != null) Ad.Asset.Empty else null,
                )
            )
        }

        result
    } ?: emptyList()

    // With maxAds 3 and 5 offers, the first 3 are kept; with no limit, or one above the size, all
    // are kept.
    val limit = cache?.maxAds ?: offers.size
    return offers.subList(0, if (offers.size < limit) offers.size else limit)
}
