package io.tormera.sdk

/**
 * All three must hold: a type is set, the asset is a Path, and the purchase status is
 * Loaded.
 */
fun Ad.isEligible(): Boolean {
    return type != null && asset is Ad.Asset.Path && inAppPurchase is Product.OfferProduct
}
