package io.tormera.sdk

/**
 * The in-app purchase an ad offers and how far its details are known: not loaded yet, loaded from
 * the store (with its offers), or invalid for a reason. Stored as StorableInAppPurchase.
 */
sealed class IapStatus(
    val productId: String,
    val productType: ProductType?,
    val name: String?,
    val description: String?,
    val iconUrl: String?,
    val webShopUrl: String?,
    val gameProductId: String?,
    val externalId: String?,
    val productName: String?,
    val productDescription: String?,
) {
    class NotLoaded(
        productId: String, productType: ProductType?, name: String?, description: String?, iconUrl: String?,
        webShopUrl: String?, gameProductId: String?, externalId: String?, productName: String?, productDescription: String?,
    ) : IapStatus(productId, productType, name, description, iconUrl, webShopUrl, gameProductId, externalId, productName, productDescription)

    class Loaded(
        productId: String, productType: ProductType?, name: String?, description: String?, iconUrl: String?,
        webShopUrl: String?, gameProductId: String?, externalId: String?, productName: String?, productDescription: String?,
        val offers: List<Offer>,
    ) : IapStatus(productId, productType, name, description, iconUrl, webShopUrl, gameProductId, externalId, productName, productDescription)

    class Invalid(
        productId: String, productType: ProductType?, name: String?, description: String?, iconUrl: String?,
        webShopUrl: String?, gameProductId: String?, externalId: String?, productName: String?, productDescription: String?,
        val state: ProductDetailsState, val errorCode: Int?, val errorMessage: String?,
    ) : IapStatus(productId, productType, name, description, iconUrl, webShopUrl, gameProductId, externalId, productName, productDescription)
}

typealias InAppPurchase = IapStatus
