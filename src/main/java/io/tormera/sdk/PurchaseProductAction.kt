/*
 * Tracks a purchase, doing nothing while the controller, manager or tracker is null.
 */
package io.tormera.sdk

internal suspend fun purchaseProductAction(product: TormeraPurchasedProduct) {
    TormeraAds.adController?.getInAppPurchaseManager()?.purchaseTracker?.trackPurchase(product)
}
