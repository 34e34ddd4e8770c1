package io.tormera.sdk

/**
 * A product's details as the store gave them: name, description, type and offers; the price is the
 * first offer's first phase.
 */
class ProductInfo(
    inAppPurchaseId: String,
    val name: String?,
    val description: String?,
    type: ProductCategory,
    val offers: List<Offer>,
) : AdReference(inAppPurchaseId, type) {
    /** The details an ad's end screen shows: its product, name, subtitle, offers and type. */
    constructor(productId: String, productName: String?, subtitle: String?, phases: List<Offer>, priceFormat: ProductType?) :
        this(productId, productName, subtitle, priceFormat!!.toProductCategory(), phases)

    val productId get() = id
    private val phase get() = offers.firstOrNull()?.pricingPhases?.firstOrNull()
    val formattedPrice get() = phase?.price
    val price get() = phase?.let { it.priceMicros / 1_000_000.0 }
    val priceCurrencyCode get() = phase?.currencyCode
}

/** A requested product that the store did not give, with the billing error. */
internal class UnavailableProduct(val productId: String, type: ProductCategory, val errorCode: Int, val debugMessage: String?) :
    AdReference(productId, type)

/** A purchase with the price its product had. */
internal class PurchaseDetails(
    val purchaseToken: String,
    inAppPurchaseId: String,
    purchaseTimestamp: Long,
    val purchaseState: Int,
    val quantity: Int,
    val formattedPrice: String,
    val priceAmountMicros: Long,
    val priceCurrencyCode: String,
    val price: Double,
    val productType: ProductCategory,
) {
    val productId = inAppPurchaseId
    val purchaseTime = purchaseTimestamp
}

/** What the game calls its product and its own id for the purchase, handed back with the purchased product. */
internal class PurchaseCheckout(val gameProductId: String?, val externalId: String?)
