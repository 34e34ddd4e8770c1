/*
 * Describes a purchasable item as a closed hierarchy in which every product takes the same eight
 * shared constructor values and the concrete subclass tells which case it is. SimpleProduct is the
 * plain case, OfferProduct adds a name, a subtitle and a list of Offer, and InvalidProduct, which
 * can also be built directly, carries an error code and message for its three subclasses. Product
 * declares no equals or hashCode, so instances compare by identity.
 */
package io.tormera.sdk

sealed class Product(
    val productId: String,
    val type: ProductType,
    val displayName: String?,
    val description: String?,
    val price: String?,
    val currency: String?,
    val iconUrl: String?,
    val localizedTitle: String?
) {
    /** From the manifest's purchase meta; kept with the stored ad. */
    var webShopUrl: String? = null
    /**
     * Like webShopUrl, these are vars outside the constructor, so they start null on every new
     * instance and must be assigned afterwards.
     */
    var gameProductId: String? = null
    var externalId: String? = null
    var productName: String? = null
    var productDescription: String? = null

    /**
     * errorCode is nullable here but non-null in the three error subclasses, so
     * only a direct InvalidProduct can carry a null.
     */
    open class InvalidProduct(
        productId: String,
        type: ProductType,
        displayName: String?,
        description: String?,
        val errorCode: Int?,
        val errorMessage: String?,
        price: String?,
        currency: String?,
        iconUrl: String?,
        localizedTitle: String?
    ) : Product(
        productId,
        type,
        displayName,
        description,
        price,
        currency,
        iconUrl,
        localizedTitle
    )

    /**
     * errorCode and errorMessage sit between description and price, and positional calls must keep
     * this order.
     */
    class BillingConnectionErrorProduct(
        productId: String,
        type: ProductType,
        displayName: String?,
        description: String?,
        errorCode: Int,
        errorMessage: String?,
        price: String?,
        currency: String?,
        iconUrl: String?,
        localizedTitle: String?
    ) : InvalidProduct(
        productId,
        type,
        displayName,
        description,
        errorCode,
        errorMessage,
        price,
        currency,
        iconUrl,
        localizedTitle
    )

    /**
     * Has the same parameter order and non-null errorCode as BillingConnectionErrorProduct; only
     * the subclass itself marks which error case this is.
     */
    class BillingInternalErrorProduct(
        productId: String,
        type: ProductType,
        displayName: String?,
        description: String?,
        errorCode: Int,
        errorMessage: String?,
        price: String?,
        currency: String?,
        iconUrl: String?,
        localizedTitle: String?
    ) : InvalidProduct(
        productId,
        type,
        displayName,
        description,
        errorCode,
        errorMessage,
        price,
        currency,
        iconUrl,
        localizedTitle
    )

    /**
     * In a when over Product, these three error subclasses must be tested before InvalidProduct,
     * because an is InvalidProduct branch also matches them.
     */
    class MissingDetailsProduct(
        productId: String,
        type: ProductType,
        displayName: String?,
        description: String?,
        errorCode: Int,
        errorMessage: String?,
        price: String?,
        currency: String?,
        iconUrl: String?,
        localizedTitle: String?
    ) : InvalidProduct(
        productId,
        type,
        displayName,
        description,
        errorCode,
        errorMessage,
        price,
        currency,
        iconUrl,
        localizedTitle
    )

    /**
     * name is non-null while displayName is nullable. The extra values sit between description and
     * price, as the error fields do. Nothing here checks the size of offers, so it may be empty.
     */
    class OfferProduct(
        productId: String,
        type: ProductType,
        displayName: String?,
        description: String?,
        val name: String,
        val subtitle: String?,
        val offers: List<Offer>,
        price: String?,
        currency: String?,
        iconUrl: String?,
        localizedTitle: String?
    ) : Product(productId, type, displayName, description, price, currency, iconUrl, localizedTitle)

    /**
     * Takes only the shared constructor values and adds nothing of its own.
     */
    class SimpleProduct(
        productId: String,
        type: ProductType,
        displayName: String?,
        description: String?,
        price: String?,
        currency: String?,
        iconUrl: String?,
        localizedTitle: String?
    ) : Product(productId, type, displayName, description, price, currency, iconUrl, localizedTitle)

    /**
     * An empty companion gives the type a Product.Companion receiver for extension functions.
     */
    companion object
}
