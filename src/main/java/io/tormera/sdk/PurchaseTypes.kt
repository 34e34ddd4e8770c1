package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * A product's details as last loaded from the store, cached per product type.
 */
data class ProductDetails(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: ProductType,
    @SerializedName("name") val name: String?,
    @SerializedName("description") val description: String?,
    @SerializedName("formatted_price") val formattedPrice: String?,
)

/**
 * Where a purchase that still has to be confirmed stands.
 */
enum class PurchaseState {
    PENDING,
    CONFIRMED,
}

/**
 * What the manifest says of a purchase product: its type.
 */
typealias ManifestPurchaseProductInfo = ProductType

/**
 * A billing query's result and what it found.
 */
class BillingResponse<T>(val result: com.android.billingclient.api.BillingResult, val list: List<T>)

/**
 * The purchase cache's state for callers that only read it (PurchaseStore).
 */
internal interface SegmentControl {
    fun current(): PurchaseStorageData
}

/**
 * A store product's details as they are kept: its id, type (one-time or subscription), name,
 * description and first formatted price.
 */
internal fun com.android.billingclient.api.ProductDetails.toProductInfo(): ProductDetails = ProductDetails(
    id = productId,
    type = if (productType == com.android.billingclient.api.BillingClient.ProductType.SUBS) ProductType.AUTO_RENEWABLE else ProductType.CONSUMABLE,
    name = name,
    description = description,
    formattedPrice = oneTimePurchaseOfferDetails?.formattedPrice
        ?: subscriptionOfferDetails?.firstOrNull()?.pricingPhases?.pricingPhaseList?.firstOrNull()?.formattedPrice,
)

typealias ProductType2 = ProductType
typealias BillingConfig2 = BillingConfig

/**
 * A billing call that could not be made.
 */
class BillingException(message: String) : Exception(message)
