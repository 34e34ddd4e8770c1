/*
 * A flat record of an in-app product in which every field is nullable. The first four fields must
 * be passed and the rest default to null. JvmField exposes each one to Java as a plain field.
 */
package io.tormera.sdk

internal data class StorableInAppPurchase(
    @JvmField val productId: String?,
    @JvmField val type: ProductType?,
    @JvmField val iconUrl: String?,
    @JvmField val state: ProductDetailsState?,

    @JvmField val name: String? = null,
    @JvmField val description: String? = null,
    @JvmField val offers: List<Offer>? = null,

    @JvmField val errorCode: Int? = null,
    @JvmField val errorMessage: String? = null,

    @JvmField val webShopUrl: String? = null,
    @JvmField val gameProductId: String? = null,
    @JvmField val externalId: String? = null,
    @JvmField val productName: String? = null,
    @JvmField val productDescription: String? = null
)
