package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext

/**
 * Fills each ad's offer with loaded product details. Ads whose product id is not in the loaded
 * results keep their original offer.
 */
internal class ProductDetailsRepository(
    private val inAppPurchaseProductLoader: ProductFilter,
    private val cache: PurchaseStore,
    private val logger: Logger,
    private val dispatcher: CoroutineDispatcher,
) : Transformer {

    override suspend fun transform(ads: List<Advertising>): List<Advertising> {
        // All loading and mapping runs on the injected dispatcher, not on the caller's.
        return withContext(dispatcher) {
            val productIds = ads.map { it.inAppPurchase }

            // Each product id is requested only once, and the first ad's offer sets its type. For
            // example, ads for ids a, a and b load just a and b.
            val uniqueProducts = productIds.distinctBy { it.productId }

            // An empty ad list returns straight away and never touches the cache or the loader.
            if (uniqueProducts.isEmpty()) return@withContext ads

            val loadingList = uniqueProducts.map { it.productId }
            logger.d("load - loading = $loadingList")

            val updated = loadProductDetails(uniqueProducts)
            val matched = ads.map { ad ->
                val offer = ad.inAppPurchase
                // If several loaded entries share an id, the first one wins. An ad with no match
                // falls through to the else branch unchanged.
                val updatedOffer = updated.find { it.id == offer.productId }
                if (updatedOffer != null) {
                    // Store details become a loaded product with the store's offers and prices.
                    // Products the store did not give are split by code.
                    val details = when (updatedOffer) {
                        is ProductDetails2 -> IapStatus.Loaded(
                            offer.productId, offer.productType, offer.name, offer.description, offer.iconUrl,
                            offer.webShopUrl, offer.gameProductId, offer.externalId, offer.productName, offer.productDescription,
                            updatedOffer.offers,
                        )

                        is UnavailableProduct -> IapStatus.Invalid(
                            offer.productId, offer.productType, offer.name, offer.description, offer.iconUrl,
                            offer.webShopUrl, offer.gameProductId, offer.externalId, offer.productName, offer.productDescription,
                            when {
                                // This check runs before the connection check, so code -37 is
                                // always missing details. Every other code is an internal error.
                                updatedOffer.errorCode == -37 -> ProductDetailsState.INVALID_MISSING_PRODUCT_DETAILS_ERROR
                                updatedOffer.errorCode.isMonthly() -> ProductDetailsState.INVALID_BILLING_CONNECTION_ERROR
                                else -> ProductDetailsState.INVALID_BILLING_INTERNAL_ERROR
                            },
                            updatedOffer.errorCode,
                            updatedOffer.debugMessage,
                        )

                        else -> error("No other InAppPurchaseDetails instance possible")
                    }
                    // Only inAppPurchase is replaced; every other field of the ad is kept.
                    ad.copy(
                        inAppPurchase = details,
                    )
                } else {
                    ad
                }
            }
            logger.d("load success - updated = $matched")
            return@withContext matched
        }
    }

    private suspend fun loadProductDetails(list: List<InAppPurchase>): List<AdReference> {
        // Each product's type is merged into the cache by id before the loader runs. The ids are
        // already distinct, so no key appears twice. A product of no known type is not loaded.
        val typed = list.filter { it.productType != null }
        cache.mergeOffers(typed.associate { it.productId to it.productType!! })

        return inAppPurchaseProductLoader.filterProducts(
            typed.map { ad ->
                AdReference(
                    id = ad.productId,
                    type = ad.productType!!.toProductCategory()
                )
            }
        )
    }

    /** Whether a billing code means the client could not be reached. */
    private fun Int.isMonthly() = this == -38 || this == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED ||
        this == BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE || this == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
}
