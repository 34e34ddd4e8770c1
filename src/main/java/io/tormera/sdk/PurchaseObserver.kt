package io.tormera.sdk

/**
 * The game's callback for the products the user bought.
 */
fun interface PurchaseObserver {
    fun onUserPurchasedProducts(products: List<TormeraPurchasedProduct>)
}

/** A purchased product's state, as the store gives it. */
enum class TormeraPurchaseStatus {
    PURCHASED,
    PENDING,
    UNSPECIFIED,
    UNKNOWN,
}

/** What kind of product was bought. */
enum class TormeraProductType {
    CONSUMABLE,
    AUTO_RENEWABLE,
}
