/*
 * Delivers one product list to each observer in TormeraAds.purchaseObservers.
 */
package io.tormera.sdk

internal suspend fun notifyPurchaseObserversAction(products: List<TormeraPurchasedProduct>) {
    TormeraAds.purchaseObservers.forEach { it.onUserPurchasedProducts(products) }
}
