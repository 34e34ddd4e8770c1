/*
 * Fills each ad's asset and HTML overlay with downloaded results. resolveAds first starts
 * background image loads for the distinct icon URLs. It then passes the main source requests and
 * the overlay requests, as two separate batches, through loadAssets, which runs them one after
 * another through the ResponseProcessor. Finally it matches the results back to the ads by id and
 * copies each ad with its outcome as a path, an error or Empty, keeping the input order.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class AdLoader(
    private val assetLoader: ResponseProcessor,
    private val imageLoader: AssetRepository,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : AdResolver {

    /**
     * Recursive: each call takes the head of toLoad, waits for its result, appends it to loaded
     * and recurses on the rest. Results therefore keep request order and requests never run in
     * parallel. Empty input returns loaded as given.
     */
    private suspend fun loadAssets(
        toLoad: List<AssetRequest>,
        loaded: List<AssetResult>,
    ): List<AssetResult> {
        logger.debug(
            message = "Asset toLoad: ${toLoad.joinToString(separator = ", ") { it.url }}; loaded: ${
                loaded.joinToString(separator = ", ") { it.id }
            }"
        )

        val remainingToLoad = toLoad.toMutableList()
        val loadedToReturn = loaded.toMutableList()

        return if (remainingToLoad.isEmpty()) {
            logger.debug(message = "All assets loaded")
            loadedToReturn
        } else {
            val first = remainingToLoad.removeAt(0)
            val loadedResult = assetLoader.process(first)

            loadedToReturn.add(loadedResult)

            loadAssets(
                toLoad = remainingToLoad,
                loaded = loadedToReturn,
            )
        }
    }

    override suspend fun resolveAds(ads: List<Ad>): List<Ad> {
        logger.debug(
            message = "Resolving ads: ${ads.joinToString(separator = ",") { it.id }}",
        )

        // Duplicate icon URLs are dropped, so two ads sharing an icon start a single image load;
        // ads without an icon are skipped.
        val resolvedProductIds = ads.mapNotNull { it.inAppPurchase.iconUrl }.distinct()

        logger.debug(
            message = "resolvedProductIds: ${resolvedProductIds.joinToString(separator = ", ")}",
        )

        // Started in the background; the results are not awaited here
        val productIds = resolvedProductIds.map {
            CoroutineScope(dispatcher).async {
                resolveAssetId(
                    assetId = it,
                )
            }
        }

        val assetRequests = ads.map {
            AssetRequest(
                id = it.id,
                isOutdated = it.isOutdated,
                url = it.source.high,
            )
        }

        val collectedResults = loadAssets(
            toLoad = assetRequests,
            loaded = emptyList(),
        )

        // Null or blank overlay URLs produce no request. The suffixed id keeps overlay results
        // apart from main-asset results that have the same ad id.
        val htmlOverlayRequests = ads.mapNotNull { ad ->
            ad.htmlOverlayUrl
                ?.takeUnless(String::isBlank)
                ?.let { url ->
                    AssetRequest(
                        id = "${ad.id}/html_overlay",
                        isOutdated = ad.isOutdated,
                        url = url,
                    )
                }
        }

        val htmlOverlayResults = loadAssets(
            toLoad = htmlOverlayRequests,
            loaded = emptyList(),
        )

        return buildList(ads.size) {
            ads.forEach { ad ->
                val asset = collectedResults.firstOrNull {
                    it.id == ad.id
                }

                val htmlOverlayResult = htmlOverlayResults.firstOrNull {
                    it.id == "${ad.id}/html_overlay"
                }

                val adWithAsset = ad.copy(
                    asset = asset?.result?.fold(
                        onSuccess = {
                            Ad.Asset.Path(assetPath = it)
                        },
                        onFailure = {
                            Ad.Asset.Error(errorMessage = it.message ?: "unknownError")
                        },
                    ) ?: Ad.Asset.Empty,
                )

                val adWithHtmlOverlay = adWithAsset.copy(
                    htmlOverlay = if (adWithAsset.htmlOverlayUrl == null) {
                        null
                    } else {
                        htmlOverlayResult?.result?.fold(
                            onSuccess = { Ad.Asset.Path(assetPath = it) },
                            onFailure = { Ad.Asset.Error(errorMessage = it.message ?: "unknownError") },
                        ) ?: Ad.Asset.Empty
                    },
                )

                this += adWithHtmlOverlay
            }
        }
    }

    /**
     * Loads a product's image ahead of its ad being shown.
     */
    private suspend fun resolveAssetId(assetId: String): LocalImage = imageLoader.loadAsset(assetId)
}

/**
 * Downloads the assets of the given ads and answers them with their assets set.
 */
internal interface AdResolver {
    suspend fun resolveAds(ads: List<Ad>): List<Ad>
}
