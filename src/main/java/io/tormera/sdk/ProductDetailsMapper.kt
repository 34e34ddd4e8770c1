/*
 * Maps Play Billing product details into the SDK's own product and purchase records. Both mappers
 * call toOffers. It turns a subscription into one Offer per subscription offer, each with all its
 * pricing phases. Any other product becomes a single offer with one phase. toPurchaseRecord then
 * copies its price fields from the first phase of the first offer.
 */
package io.tormera.sdk

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

fun ProductDetails.toProductInfo(): ProductInfo {
    // If the billing offer details are null, toOffers gives an empty offers list rather than
    // failing.
    val (type, offers) = toOffers()

    return ProductInfo(
        inAppPurchaseId = this.productId,
        name = this.name,
        description = this.description,
        type = type,
        offers = offers
    )
}

internal fun Purchase.toPurchaseRecord(productDetails: ProductDetails): PurchaseDetails {
    val (type, offers) = productDetails.toOffers()
    // Throws NoSuchElementException when toOffers yields no offers or the first offer has no
    // pricing phases. For a subscription the price is whatever the first listed phase holds.
    val firstOfferPhase = offers.first().pricingPhases.first()
    // The price comes from micros divided by one million, so 4990000 micros gives 4.99.
    return PurchaseDetails(
        purchaseToken = this.purchaseToken,
        inAppPurchaseId = productDetails.productId,
        purchaseTimestamp = this.purchaseTime,
        purchaseState = this.purchaseState,
        quantity = this.quantity,
        formattedPrice = firstOfferPhase.price,
        priceAmountMicros = firstOfferPhase.priceMicros,
        priceCurrencyCode = firstOfferPhase.currencyCode,
        price = firstOfferPhase.priceMicros / 1_000_000.0,
        productType = type
    )
}

/**
 * Only productType "subs" is treated as a subscription, and every other type is labelled
 * CONSUMABLE. The recurrenceMode lookup throws NoSuchElementException if no RecurrenceType has the
 * phase's code.
 */
internal fun ProductDetails.toOffers(): TypeSpecificInfo =
    if (productType == "subs") {
        TypeSpecificInfo(
            type = ProductCategory.AUTO_RENEWABLE,
            offers = subscriptionOfferDetails?.map { offer ->
                Offer(
                    offerToken = offer.offerToken,
                    basePlanId = offer.basePlanId,
                    offerId = offer.offerId,
                    pricingPhases = offer.pricingPhases.pricingPhaseList.map { pricingPhase ->
                        ProductPhase(
                            price = pricingPhase.formattedPrice,
                            priceMicros = pricingPhase.priceAmountMicros,
                            currencyCode = pricingPhase.priceCurrencyCode,
                            recurrenceMode = RecurrenceType.values()
                                .first { it.code == pricingPhase.recurrenceMode },
                            billingCycleCount = pricingPhase.billingCycleCount,
                            billingPeriod = (pricingPhase.billingPeriod)
                        )
                    }
                )
            } ?: emptyList())
    } else {
        // A non-subscription product gets at most one offer, with a single phase and no token, ids
        // or recurrence data.
        TypeSpecificInfo(
            type = ProductCategory.CONSUMABLE,
            offers = oneTimePurchaseOfferDetails?.let {
                listOf(
                    Offer(
                        pricingPhases = listOf(
                            ProductPhase(
                                price = it.formattedPrice,
                                priceMicros = it.priceAmountMicros,
                                currencyCode = it.priceCurrencyCode,
                                recurrenceMode = null, billingCycleCount = null, billingPeriod = null
                            )
                        ), offerToken = null, offerId = null, basePlanId = null
                    )
                )
            } ?: emptyList())
    }
