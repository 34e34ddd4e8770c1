/*
 * Holds a purchase's product, type, token and mutable state, which Gson maps to identically named
 * JSON keys.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class ConfirmPurchase(
    @SerializedName("productId")
    val productId: String,
    @SerializedName("type")
    val type: ProductType,
    @SerializedName("purchaseToken")
    val purchaseToken: String,
    @SerializedName("state")
    var state: PurchaseState
)
