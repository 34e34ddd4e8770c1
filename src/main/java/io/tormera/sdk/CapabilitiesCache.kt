/*
 * Derives the segment-control report for the ad flow. accept stores, for each manifest, whether
 * any offer should surface. For override attempts, present clears the applied flag and request
 * sets it, so present runs before request when a new attempt starts. get combines these flags with
 * network state, the pending in-game purchase check and the cached ads, and recomputes on every
 * call. The two flags are volatile and updated without locks.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

/**
 * Tracks whether the latest manifest carried surfaced ads and whether segment
 * control has been applied, and derives the current segment-control state
 * from these flags and the live ads on every call.
 */
internal class CapabilitiesCache(
    private val networkMonitor: NetworkMonitor,
    private val advertisingProvider: () -> AdvertisingService?,
    private val hasUnityInGamePendingPurchase: () -> Boolean,
    ioDispatcher: CoroutineDispatcher,
) : Provider<Capabilities>, ManifestConsumer, AdPresenter {

    @Volatile
    private var manifestHadSurfaceAds: Boolean = false

    @Volatile
    private var segmentApplied: Boolean = false

    override fun accept(data: Manifest) {
        manifestHadSurfaceAds = data.toOffers().any { it.shouldSurface }
    }

    override suspend fun present(ctx: AdFlowParams) {
        when (ctx) {
            is AdFlowParams.OverrideParams -> {
                // New attempt, clear the applied flag.
                segmentApplied = false
            }
            else -> {}
        }
    }

    override suspend fun request(ctx: AdFlowParams): Capabilities? {
        when (ctx) {
            is AdFlowParams.ManualProductParams -> {
                // No capabilities are reported for this flow.
                return null
            }
            is AdFlowParams.OverrideParams -> {
                // Only ads with shouldSurface count. With no advertising service the list is empty
                // and the flag stays as it was.
                val live = advertisingProvider()?.getCached().orEmpty().filter(Ad::shouldSurface)
                val anyVisible = live.any { it.isEligible() }
                // Nothing else in this class sets the flag, and only present clears it, so APPLIED
                // persists until the next override attempt.
                if (anyVisible) segmentApplied = true
            }
            else -> {}
        }
        return get()
    }

    override fun get(): Capabilities {
        val manual = manifestHadSurfaceAds
        // Checks run in priority order: being offline beats a pending in-game purchase, which
        // beats an applied segment, so APPLIED never shows while disconnected.
        if (!networkMonitor.currentState().connected) {
            return Capabilities(manual, SegmentControlState.NOT_NEEDED, null)
        }
        if (hasUnityInGamePendingPurchase()) {
            return Capabilities(
                manual, SegmentControlState.NOT_NEEDED_IAP_PENDING, null
            )
        }
        if (segmentApplied) {
            return Capabilities(manual, SegmentControlState.APPLIED, null)
        }

        val candidates = advertisingProvider()?.getCached().orEmpty().filter(Ad::shouldSurface)
        val pick = candidates.firstOrNull { it.isEligible() }
        if (pick != null) {
            return Capabilities(
                manual, SegmentControlState.NOT_READY,
                SegmentControlReason.AWAITING_SHOW_OPPORTUNITY
            )
        }

        if (candidates.isNotEmpty()) {
            // Only the first candidate decides the reason, and asset state is checked before
            // product state, so an Empty asset reports ASSET_LOADING whatever its product.
            val reason = when {
                candidates.first().asset is Ad.Asset.Empty -> SegmentControlReason.ASSET_LOADING
                candidates.first().asset is Ad.Asset.Error -> SegmentControlReason.ASSET_LOAD_FAILED
                candidates.first().inAppPurchase is Product.SimpleProduct -> SegmentControlReason.NEW_ADS_NOT_YET_FINISHED_LOADING
                candidates.first().inAppPurchase is Product.BillingConnectionErrorProduct -> SegmentControlReason.BILLING_CONNECTION_ERROR
                candidates.first().inAppPurchase is Product.BillingInternalErrorProduct -> SegmentControlReason.BILLING_INTERNAL_ERROR
                candidates.first().inAppPurchase is Product.MissingDetailsProduct -> SegmentControlReason.PRODUCT_DATA_FOR_TYPE_MISSING
                else -> SegmentControlReason.IAP_INVALID
            }
            return Capabilities(manual, SegmentControlState.NOT_READY, reason)
        }

        // Reached only with no surfaced ads cached: the result is EXECUTED if the last manifest
        // had surfaced offers, else NOT_NEEDED.
        if (manual) {
            return Capabilities(manual, SegmentControlState.EXECUTED, null)
        }
        return Capabilities(manual, SegmentControlState.NOT_NEEDED, null)
    }
}
