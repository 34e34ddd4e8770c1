/*
 * Adds live billing details to the in-app purchase offers of a list of ads. transform gathers the
 * distinct product ids and records each id's type in the purchase store. It then asks the product
 * filter for details and rebuilds each ad's offer from the answer. A successful answer gives a
 * full product, and a failed one gives one of three error products, chosen by the billing code.
 * Ads with no answer for their id come back unchanged, and all of this runs on the injected
 * dispatcher.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Keeps no state of its own. Each transform call writes to the shared purchase store and reads
 * through the product filter.
 */
internal class ProductDetailsRepository(
    private val inAppPurchaseProductLoader: ProductFilter,
    private val cache: PurchaseStore,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : Transformer {

    /**
     * The output has the same order and size as the input, and only the inAppPurchase field of ads
     * that got an answer changes.
     */
    override suspend fun transform(ads: List<Ad>): List<Ad> {
        return withContext(dispatcher) {
            val productIds = ads.map { it.inAppPurchase }

            // Repeated ids are dropped, and the first offer for each id is kept. For example, two
            // ads that both sell "gems" produce one request entry, and the first ad's type is the
            // one stored and queried.
            val uniqueProducts = productIds.distinctBy { it.productId }

            // This happens only when ads is empty, because every ad adds one offer. The input is
            // then returned without touching the store or the filter.
            if (uniqueProducts.isEmpty()) return@withContext ads

            val loadingList = uniqueProducts.map { it.productId }
            logger.d("load - loading = $loadingList")

            // Answers are matched back by id below, so they do not need to arrive in request
            // order.
            val updated = loadProductDetails(uniqueProducts)
            val matched = ads.map { ad ->
                val offer = ad.inAppPurchase
                // find takes the first answer with this id, so every ad that shares the id gets
                // its own offer built from that same answer.
                val updatedOffer = updated.find { it.id == offer.productId }
                if (updatedOffer != null) {
                    // The product type always comes from the ad's own offer, never from the
                    // billing answer.
                    val type = offer.type
                    // The name, description and offers come from the billing answer, and a missing
                    // name becomes an empty string. Price, currency, icon and localized title stay
                    // as they were in the ad's offer.
                    val details = when (updatedOffer) {
                        is ProductInfo -> Product.OfferProduct(
                            updatedOffer.id,
                            type,
                            offer.displayName,
                            offer.description,
                            updatedOffer.name.orEmpty(),
                            updatedOffer.description,
                            updatedOffer.offers,
                            offer.price,
                            offer.currency,
                            offer.iconUrl,
                            offer.localizedTitle
                        )

                        is UnavailableProduct ->
                            when {
                                // This check runs before isConnectionError, so code -37 always gives a
                                // MissingDetailsProduct. Every other code that is not a connection error
                                // becomes a BillingInternalErrorProduct.
                                updatedOffer.errorCode == -37 -> Product.MissingDetailsProduct(
                                    updatedOffer.id,
                                    type,
                                    offer.displayName,
                                    offer.description,
                                    updatedOffer.errorCode,
                                    updatedOffer.debugMessage,
                                    offer.price,
                                    offer.currency,
                                    offer.iconUrl,
                                    offer.localizedTitle,
                                )
                                // The codes listed in isConnectionError, such as
                                // SERVICE_UNAVAILABLE or -38, produce this product, which carries
                                // the code and the debug message.
                                updatedOffer.errorCode.isConnectionError() -> Product.BillingConnectionErrorProduct(
                                    updatedOffer.id,
                                    type,
                                    offer.displayName,
                                    offer.description,
                                    updatedOffer.errorCode,
                                    updatedOffer.debugMessage,
                                    offer.price,
                                    offer.currency,
                                    offer.iconUrl,
                                    offer.localizedTitle,
                                )
                                else -> Product.BillingInternalErrorProduct(
                                    updatedOffer.id,
                                    type,
                                    offer.displayName,
                                    offer.description,
                                    updatedOffer.errorCode,
                                    updatedOffer.debugMessage,
                                    offer.price,
                                    offer.currency,
                                    offer.iconUrl,
                                    offer.localizedTitle,
                                )
                            }

                        else -> error("No other InAppPurchaseDetails instance possible")
                    }
                    // The manifest's purchase meta stays with the product.
                    details.webShopUrl = offer.webShopUrl
                    details.gameProductId = offer.gameProductId
                    details.externalId = offer.externalId
                    details.productName = offer.productName
                    details.productDescription = offer.productDescription
                    // copy swaps only the offer and leaves every other field of the ad as it was.
                    ad.copy(
                        inAppPurchase = details,
                    )
                } else {
                    // With no answer for this id, the ad keeps its original offer.
                    ad
                }
            }
            logger.d("load success - updated = $matched")
            return@withContext matched
        }
    }

    /**
     * Stores each id with its type in the purchase store before the query. It then asks the filter
     * for details on all ids, with each offer type turned into a billing product category.
     */
    private suspend fun loadProductDetails(list: List<Product>): List<AdReference> {
        // associate would keep the last type for a repeated id, but the list has already been made
        // distinct by id in transform.
        cache.mergeOffers(list.associate { it.productId to it.type })

        return inAppPurchaseProductLoader.filterProducts(
            list.map { ad ->
                AdReference(
                    id = ad.productId,
                    type = ad.type.toProductCategory()
                )
            }
        )
    }

    /** Whether a billing code means the client could not be reached. */
    private fun Int.isConnectionError() = this == -38 || this == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
        this == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || this == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
}
