/*
 * Maps an in-app purchase record from JSON with Gson. It compares, hashes and prints by value over
 * all eight fields.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * Gson fills productType from pg_product_type, or from product_type when the JSON uses that
 * alternate name. Each other field reads only its own key.
 */
public class InAppPurchaseDTO(
    @SerializedName(value = "product_id")
    public val productId: String,
    @SerializedName(
        alternate = [
            "product_type",
        ],
        value = "pg_product_type",
    )
    public val productType: String,
    @SerializedName(value = "icon")
    public val iconUrl: String?,
    @SerializedName(value = "web_shop_url")
    public val webShopUrl: String?,
    @SerializedName(value = "game_product_id")
    public val gameProductId: String?,
    @SerializedName(value = "external_id")
    public val externalId: String?,
    @SerializedName(value = "product_name")
    public val productName: String?,
    @SerializedName(value = "product_description")
    public val productDescription: String?,
) {
    /** The offer's price and currency as the manifest gives them; not compared, hashed or printed. */
    @SerializedName(value = "price")
    public val price: String? = null
    @SerializedName(value = "currency")
    public val currency: String? = null

    override operator fun equals(other: Any?): Boolean {
        // The same instance is equal at once without checking fields. Any object that is not an
        // InAppPurchaseDTO is unequal.
        if (this === other) return true
        if (other !is InAppPurchaseDTO) return false
        // Fields are compared with ==, so two nulls match, but a null never matches a value.
        if (productId != other.productId) return false
        if (productType != other.productType) return false
        if (iconUrl != other.iconUrl) return false
        if (webShopUrl != other.webShopUrl) return false
        if (gameProductId != other.gameProductId) return false
        if (externalId != other.externalId) return false
        if (productName != other.productName) return false
        if (productDescription != other.productDescription) return false
        return (true)
    }

    override fun hashCode(): Int {
        // 31 * 0 is 0, so the hash starts from productId's hash. Each later field multiplies the
        // running total by 31 before adding its own hash.
        var hash = 31 * 0 + productId.hashCode()
        hash = 31 * hash + productType.hashCode()
        // A null field adds 0, which agrees with equals treating two nulls as equal. Any field
        // added to equals must also be added here.
        hash = 31 * hash + (iconUrl?.hashCode() ?: 0)
        hash = 31 * hash + (webShopUrl?.hashCode() ?: 0)
        hash = 31 * hash + (gameProductId?.hashCode() ?: 0)
        hash = 31 * hash + (externalId?.hashCode() ?: 0)
        hash = 31 * hash + (productName?.hashCode() ?: 0)
        hash = 31 * hash + (productDescription?.hashCode() ?: 0)
        return hash
    }

    override fun toString(): String {
        // Fields print in declaration order, for example InAppPurchaseDTO(productId=p1,
        // productType=t, iconUrl=null, …). Null fields print as the word null.
        return buildString {
            this.append("InAppPurchaseDTO").append("(")
            this.append("productId=").append(productId)
            this.append(", ")
            this.append("productType=").append(productType)
            this.append(", ")
            this.append("iconUrl=").append(iconUrl)
            this.append(", ")
            this.append("webShopUrl=").append(webShopUrl)
            this.append(", ")
            this.append("gameProductId=").append(gameProductId)
            this.append(", ")
            this.append("externalId=").append(externalId)
            this.append(", ")
            this.append("productName=").append(productName)
            this.append(", ")
            this.append("productDescription=").append(productDescription)
            this.append(")")
        }
    }
}
