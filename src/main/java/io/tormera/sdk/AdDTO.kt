/*
 * Gson maps each JSON key to a property through @SerializedName, so Kotlin names may differ from
 * the wire names. Only id is non-null; a missing key leaves the other properties null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class AdDTO(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: String?,
    @SerializedName("ad_type") val adType: String?,
    @SerializedName("content_type") val contentType: String?,
    @SerializedName("duration") val duration: Int?,
    @SerializedName("uri") val uri: OfferAssets?,
    @SerializedName("config") val config: Pricing?,
    @SerializedName("auction") val auction: Bid?,
    @SerializedName("in_app_purchase_meta") val inAppPurchase: InAppPurchaseDTO?,
    @SerializedName("campaign_id") val campaignId: String?,
    @SerializedName("should_surface") val shouldSurface: Boolean?,
    @SerializedName("html_overlay_uri") val htmlOverlayUrl: String?
)
