package io.tormera.sdk

/**
 * Every field is nullable, so a partial or error-only record can still be stored.
 */
data class StorableInAppPurchase(
    val productId: String?,
    val type: ProductType?,
    val iconUrl: String?,
    val state: ProductDetailsState?,

    val name: String? = null,
    val description: String? = null,
    val offers: List<Offer>? = null,

    val errorCode: Int? = null,
    val errorMessage: String? = null,

    val webShopUrl: String? = null,
    val gameProductId: String? = null,
    val externalId: String? = null,
    val productName: String? = null,
    val productDescription: String? = null
)
