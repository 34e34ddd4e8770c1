/*
 * Models one loaded advertisement with its source, config, auction data, purchase product and
 * media assets; isOutdated, shouldSurface and asset stay mutable while the rest is fixed at
 * creation. Asset tells whether an asset is absent, failed or available at a file path.
 */
package io.tormera.sdk

data class Ad(
    val id: String,
    val type: Int,
    val contentType: String,
    val duration: Int,
    val source: AdvertisingSource,
    val config: AdvertisingConfig,
    val auction: AdvertisingAuction,
    val inAppPurchase: Product,
    val campaignId: String?,
    var isOutdated: Boolean,
    var shouldSurface: Boolean,
    var asset: Asset,
    val htmlOverlayUrl: String?,
    val htmlOverlay: Asset?,
) {

    /**
     * Prints the format name from AdFormatUtils.getApiName instead of the raw type int, so logs show a
     * readable format.
     */
    override fun toString(): String {
        return "Advertising(id=$id, type=${AdFormatUtils.getApiName(type)}, " +
                "contentType=$contentType, duration=$duration, " +
                "source=$source, config=$config, auction=$auction, " +
                "inAppPurchase=$inAppPurchase, " +
                "campaignId=$campaignId, " +
                "isOutdated=$isOutdated, shouldSurface=$shouldSurface, " +
                "asset=$asset, " +
                "htmlOverlayUrl=$htmlOverlayUrl, " +
                "htmlOverlay=$htmlOverlay" +
                ")"
    }

    /**
     * Returns a path only when the HTML overlay is an Asset.Path; an Empty, Error or null overlay
     * yields null, and the main asset field is never consulted.
     */
    fun getAssetPath(): String? {
        return (htmlOverlay as? Asset.Path)?.assetPath
    }

    sealed class Asset {
        companion object

        object Empty : Asset()
        class Error(errorMessage: String) : Asset()
        class Path(val assetPath: String) : Asset()
    }

    companion object
}
