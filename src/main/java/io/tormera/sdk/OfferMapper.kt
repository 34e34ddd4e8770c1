package io.tormera.sdk

internal fun ManifestDto.toOffers(): List<Ad> {
    // The cache limit applies to the final list, after ads that could not be mapped have been
    // dropped.
    val cache = settings.cache.value

    // A null ad list yields an empty result.
    val offers = ads?.let { manifestAds ->
        val result = mutableListOf<Ad>()

        for (ad in manifestAds) {
            val definition = settings.format.value

            // Ads without a uri are skipped.
            if (ad.uri == null) continue

            // Ads without purchase metadata are skipped. Blank currency or price becomes null.
            val simpleProduct = ad.inAppPurchaseMeta?.let { purchaseMeta ->
                IapStatus.SimpleProduct(
                    productId = purchaseMeta.productId,
                    productType = ProductType.fromValue(purchaseMeta.productType),
                    productIdentifier = purchaseMeta.productIdentifier,
                    productTitle = purchaseMeta.productTitle,
                    productDescription = purchaseMeta.productDescription,
                    productIconUrl = purchaseMeta.productIconUrl,
                    currency = purchaseMeta.currency?.ifBlank { null },
                    price = purchaseMeta.price?.ifBlank { null },
                )
            } ?: continue

            val uri = ad.uri
            // Missing sources fall back to the first one that is present
            val advertisingSource = uri?.let {
                val firstAvailable = it.advertisingPrimary ?: it.advertisingSecondary ?: it.advertisingFallback
                // When all three sources are missing, the ad is skipped.
                if (firstAvailable == null) {
                    null
                } else {
                    val advertisingPrimary = it.advertisingPrimary ?: firstAvailable
                    val advertisingSecondary = it.advertisingSecondary ?: firstAvailable
                    val advertisingFallback = it.advertisingFallback ?: firstAvailable
                    AdvertisingSource(primary = advertisingPrimary, secondary = advertisingSecondary, fallback = advertisingFallback)
                }
            } ?: continue

            // Without ad-level pricing, cpi is 0.0 and the manifest-wide format definition is
            // used.
            val config = ad.config ?: Pricing(cpi = 0.0, definition = definition)

            // Format is 0 when type is null or matches no format name. Skip is set only when
            // skippable is true. A missing auction becomes zeros with an empty currency.
            result.add(
                Ad(
                    id = ad.id,
                    format = ad.type?.let { type -> Codes.values(2).firstOrNull { code -> AdFormat.getFormatName(code) == type } } ?: 0,
                    contentType = ad.contentType.orEmpty(),
                    duration = ad.duration ?: 0,
                    uri = advertisingSource,
                    config = AdvertisingConfig(skip = config.definition?.takeIf { it.skippable == true }?.let { AdvertisingConfig.Skip(countdown = it.skipCountdown ?: 0, delay = it.skipDelay ?: 0) }, prompt = AdvertisingConfig.Prompt(locked = config.definition?.locked ?: false, closeButton = config.definition?.closeButton ?: false), cpi = config.cpi, mute = config.definition?.mute ?: false),
                    auction = ad.auction?.let { auction -> AdvertisingAuction(cpi = auction.cpi ?: 0.0, cpm = auction.cpm ?: 0, currency = auction.currency.orEmpty()) } ?: AdvertisingAuction(cpi = 0.0, cpm = 0, currency = ""),
                    iapStatus = simpleProduct,
                    campaignId = ad.campaignId,
                    false,
                    templateEnabled = ad.shouldSurface ?: false,
                    Ad.Asset.Empty,
                    htmlOverlayUrl = ad.htmlOverlayUrl,
                    htmlOverlay = if (ad.htmlOverlayUrl != null) Ad.Asset.Empty else null,
                )
            )
        }

        result
    } ?: emptyList()

    // A null limit keeps every offer. For example, 5 offers with limit 3 keep the first 3, and
    // with limit 8 keep all 5.
    val limit = cache.limit ?: offers.size
    return offers.subList(0, if (offers.size < limit) offers.size else limit)
}
