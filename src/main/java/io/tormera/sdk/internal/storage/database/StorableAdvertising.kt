package io.tormera.sdk.internal.storage.database

import io.tormera.sdk.StorableAsset
import io.tormera.sdk.Auction
import io.tormera.sdk.StorableAdConfig
import io.tormera.sdk.StorableAdSource
import io.tormera.sdk.StorableInAppPurchase

/**
 * One row of the StorableAdvertising table (see TormeraDatabase_Impl): an ad of the manifest with
 * its nested parts flattened into prefixed columns.
 */
internal class StorableAdvertising(
    @JvmField val id: String,
    @JvmField val type: String,
    @JvmField val contentType: String,
    @JvmField val duration: Int,
    @JvmField val source: StorableAdSource?,
    @JvmField val config: StorableAdConfig?,
    @JvmField val auction: Auction?,
    @JvmField val inAppPurchase: StorableInAppPurchase?,
    @JvmField val asset: StorableAsset?,
    @JvmField val campaignId: String?,
    @JvmField val isOutdated: Boolean,
    @JvmField val shouldSurface: Boolean,
    @JvmField val htmlOverlayUrl: String?,
    @JvmField val htmlOverlay: StorableAsset?,
)
