/*
 * Gson model of an owned game product; externalId may be null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class OwnedGameProduct(
    @SerializedName("game_product_id")
    val gameProductId: String,
    @SerializedName("external_id")
    val externalId: String?
)
