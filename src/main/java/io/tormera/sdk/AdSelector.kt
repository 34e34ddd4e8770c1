package io.tormera.sdk

import kotlinx.coroutines.Dispatchers

/**
 * Keeps per-ad-type persistence of which ads have been shown, and selects the best candidate
 * for a given playback request based on ad type, availability, and score.
 */
internal class AdSelector(
    private val type: AdPickerType,
    private val configProvider: AdConfigProvider,
    private val storage: Storage,
    val videoCache: StorageConfig,
    private val logger: Logger,
) {
    /**
     * Used only to abort selection when a manual product has no matching ad.
     */
    private class NoAdAvailableException : Exception()

    private val selectedAdIds = storage.getAdPickerStore(type)
    /**
     * Guards the read, clear and add sequence on the shown-ids set across threads.
     */
    private val lock = Any()

    /**
     * Returns the best ad for the request, or null if nothing can be shown.
     */
    internal fun selectAd(ads: List<Ad>, adFlowSource: AdFlowParams): AdBundle? {
        /**
         * Candidates are offer-product ads that have a local asset and a known format.
         */
        val candidates = buildCandidates(filterByAdType(ads))
        val adIds = candidates.joinToString { it.map() }

        logger.d("updateSelected - $adIds")

        /**
         * Fail-fast returns null here and skips the standard pick entirely.
         */
        val selectedFromPicker = try {
            findSelectedAd(adFlowSource, candidates)
        } catch (e: NoAdAvailableException) {
            return null
        }

        // Use the ad matching a manually requested product if there is one,
        // otherwise fall back to the standard best-ad selection.
        return selectedFromPicker ?: pickBestAd(
            candidates = candidates,
            adFlowParams = adFlowSource,
            updateSelectedAds = true,
        )
    }

    private fun AdBundle.map() = ad.id

    /**
     * Checked against the persisted shown-ids store for this ad type.
     */
    private fun AdBundle.isShown() =
        selectedAdIds.selectedAdIds.contains(ad.id)

    /**
     * For [AdFlowParams.ManualProductParams], returns the ad whose productId matches,
     * or null if there is no such ad. Throws [NoAdAvailableException] when no match is
     * found AND meta config asks to fail-fast. Returns null in all non-manual flows.
     */
    private fun findSelectedAd(adFlowParams: AdFlowParams?, adIds: List<AdBundle>): AdBundle? {
        val productId = (adFlowParams as? AdFlowParams.ManualProductParams)?.productId
            ?: return null
        val match = adIds.firstOrNull { it.ad.inAppPurchase.productId == productId }
        return if (match != null) {
            logger.d("updateSelected - manual product search case - selected $match")
            match
        } else if (configProvider.metaConfig?.showFailForMissingManualProductEnabled != false) {
            logger.w("updateSelected - manual product search case - no ads available, check ad configurations")
            throw NoAdAvailableException()
        } else {
            logger.d("updateSelected - manual product search case - no ads available, check ad configurations")
            null
        }
    }

    private fun pickBestAd(
        candidates: List<AdBundle>,
        adFlowParams: AdFlowParams?,
        updateSelectedAds: Boolean,
    ): AdBundle? {
        logger.d("updateSelected - adIds.size = ${candidates.size}, adFlowParams = $adFlowParams, updateSelectedAds = $updateSelectedAds")
        return when (adFlowParams) {
            is AdFlowParams.OverrideParams -> {
                candidates
                    .filter { it.ad.shouldSurface }
                    .maxByOrNull { it.ad.config.cpi }
            }

            else -> synchronized(lock) {
                // With 3 candidates all shown, the history is cleared and all 3 compete again;
                // when updateSelectedAds is false, nothing is cleared but all 3 are still used.
                val adBundles = candidates.filterNot { it.isShown() }.ifEmpty {
                    logger.w("updateSelected - selected all ad ids for id = $type, reset the list")
                    if (updateSelectedAds) {
                        selectedAdIds.selectedAdIds.clear()
                    }
                        candidates
                    }
                    // maxByOrNull gives null on an empty list, and markSelected still saves in
                    // that case.
                    adBundles.maxByOrNull { it.ad.config.cpi }.also { if (updateSelectedAds) markSelected(it) }
                }
            }
        }

    private fun buildCandidates(ads: List<Ad>): List<AdBundle> = ads
        .map { ad ->
            val assetPath = (ad.asset as? Ad.Asset.Path)?.assetPath
            val adType = ad.type

            // A null format or remote asset leaves options null, and such ads are filtered out.
            AdBundle(
                ad,
                assetPath?.let {
                    if (adType == null) {
                        null
                    } else {
                    when (adType) {
                    1 -> VideoPlayer(
                        path = "${videoCache.rootPath}/$it",
                        logger = TaggedLogger(ClassNameResolver.resolve(VideoPlayer::class.java)),
                        dispatcher = Dispatchers.Main,
                    )

                    2 -> WebViewHolder(
                        path = "${videoCache.rootPath}/$it",
                        logger = TaggedLogger(ClassNameResolver.resolve(WebViewHolder::class.java)),
                    )

                    else -> null
                    }
                    }
                },
            )
        }
        .filter { it.options != null }

    private fun markSelected(ad: AdBundle?) {
        ad?.map()?.let { id ->
            logger.d("updateSelected - picked $id")
            selectedAdIds.selectedAdIds.add(id)
        }
        // Saved even when nothing was added, so a cleared history is persisted too.
        storage.setAdPickerStore(type, selectedAdIds)
    }

    private fun filterByAdType(ads: List<Ad>): List<Ad> =
        ads.filter { it.inAppPurchase is Product.OfferProduct }
}
