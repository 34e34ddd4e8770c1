/*
 * Gson model of a product and its pricing phases, using snake_case JSON names. Properties are
 * private, so the values are reached only through serialization or the data-class members.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class OverlayProduct(
    @SerializedName("id") private val id: String,
    @SerializedName("type") private val type: ProductType,
    @SerializedName("name") private val name: String,
    @SerializedName("description") private val description: String?,
    @SerializedName("product_name") private val productName: String?,
    @SerializedName("product_description") private val productDescription: String?,
    @SerializedName("price") private val price: String,
    @SerializedName("price_amount") private val priceAmount: Double,
    @SerializedName("currency") private val currency: String,
    @SerializedName("phases") private val phases: List<Phase>
) {

    /**
     * One pricing stage; period and cycles may be absent in the JSON.
     */
    data class Phase(
        @SerializedName("price") private val price: String,
        @SerializedName("price_amount") private val priceAmount: Double,
        @SerializedName("period") private val period: String?,
        @SerializedName("cycles") private val cycles: Int?
    )

    /**
     * Each constant is serialized as the lowercase snake_case string on its annotation.
     */
    enum class ProductType {
        @SerializedName("consumable")
        CONSUMABLE,

        @SerializedName("non_consumable")
        NON_CONSUMABLE,

        @SerializedName("renewable")
        RENEWABLE,

        @SerializedName("non_renewable")
        NON_RENEWABLE
    }
}
