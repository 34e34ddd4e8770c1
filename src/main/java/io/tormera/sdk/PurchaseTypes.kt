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
