/*
 * Works out why an ad cannot be shown and throws a matching ShowError, or passes checks before
 * playback. selectAdToShow returns the picked bundle when there is one. Otherwise it inspects the
 * non-outdated ads and their products and throws the first reason that matches, so it never
 * returns without a bundle. validateAdsAvailable checks the network state and then the remote meta
 * config.
 */
package io.tormera.sdk

import io.tormera.sdk.ShowError.Type.NO_AD_ASSETS_LOADED
import io.tormera.sdk.ShowError.Type.NO_AD_AVAILABLE
import io.tormera.sdk.ShowError.Type.NO_AD_CACHED
import io.tormera.sdk.ShowError.Type.NO_AD_DATA_LOADED
import io.tormera.sdk.ShowError.Type.OFFLINE_ADS_DISABLED
import io.tormera.sdk.ShowError.Type.ONLINE_ADS_DISABLED

internal object AdShowValidator {

    @Throws(ShowError::class)
    fun selectAdToShow(
        nonOutdatedAds: List<Ad>,
        adBundle: AdBundle?,
        adFlowSource: AdFlowParams,
    ): AdBundle {
        // A non-null bundle wins whatever the queue holds, so every later step only chooses which
        // error to throw.
        if (adBundle != null) return adBundle
        if (nonOutdatedAds.isEmpty()) throw ShowError(NO_AD_CACHED)

        // Only ads whose asset is a Path count as usable, and with none the result is
        // NO_AD_ASSETS_LOADED.
        val hasUsableAds = nonOutdatedAds.any { it.asset is Ad.Asset.Path }
        if (hasUsableAds) {
            // No ad was picked: work out the reason from the products in the queue
            val productsInQueue = nonOutdatedAds.map { it.inAppPurchase }
            val productIdToPick = (adFlowSource as? AdFlowParams.ManualProductParams)?.productId

            // A manually requested product is checked first. For example, productId "x" missing
            // from the queue gives NO_AD_AVAILABLE, and present only as a non-offer product gives
            // NO_AD_DATA_LOADED. Present as an OfferProduct falls through to the general checks.
            if (productIdToPick != null) {
                val productIsAvailable = productsInQueue.any { it.productId == productIdToPick }
                if (productIsAvailable) {
                    val productIsLoaded = productsInQueue.any { it.productId == productIdToPick && it is Product.OfferProduct }
                    if (!productIsLoaded) {
                        throw ShowError(NO_AD_DATA_LOADED, "specific_in_app_purchase_not_loaded")
                    }
                } else {
                    throw ShowError(NO_AD_AVAILABLE, "specific_in_app_purchase_not_found")
                }
            }

            // A loaded offer with no bundle picked means the failure lies in picking, not in
            // loading.
            val hasAvailableAds = productsInQueue.any { it is Product.OfferProduct }
            if (hasAvailableAds) {
                throw ShowError(NO_AD_AVAILABLE, "no_in_app_purchase_loaded_ad_picked")
            }
            // With mixed product kinds, the first match decides the reason: connection error, then
            // internal error, then missing details.
            if (productsInQueue.any { it !is Product.SimpleProduct }) {
                if (productsInQueue.any { it is Product.BillingConnectionErrorProduct }) {
                    throw ShowError(NO_AD_DATA_LOADED, "billing_connection_error")
                }
                if (productsInQueue.any { it is Product.BillingInternalErrorProduct }) {
                    throw ShowError(NO_AD_DATA_LOADED, "billing_internal_error")
                }
                if (productsInQueue.any { it is Product.MissingDetailsProduct }) {
                    throw ShowError(NO_AD_DATA_LOADED, "product_data_for_type_missing")
                }
                throw ShowError(NO_AD_DATA_LOADED)
            }
            // This is reached only when every product in the queue is a SimpleProduct.
            throw ShowError(NO_AD_DATA_LOADED, "new_ads_not_yet_finished_loading")
        }

        throw ShowError(NO_AD_ASSETS_LOADED)
    }

    @Throws(ShowError::class)
    fun validateAdsAvailable(
        configProvider: AdConfigProvider,
        breathMonitor: BreathMonitor,
    ) {
        // Being offline is rejected first, so the online-disabled check only runs while online.
        val online = breathMonitor.currentState.network.isOnline

        if (!online) throw ShowError(OFFLINE_ADS_DISABLED)

        // A missing meta config or flag counts as online playback enabled.
        val onlineEnabled = configProvider.metaConfig?.playbackOnlineEnabled ?: true
        if (!onlineEnabled) {
            if (online) throw ShowError(ONLINE_ADS_DISABLED)
        }
    }
}
