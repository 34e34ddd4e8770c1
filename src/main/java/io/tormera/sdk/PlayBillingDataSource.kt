/*
 * Turns two asynchronous Play Billing queries, purchase history and product details, into
 * suspending calls. Each call suspends the caller and starts the query on the injected billing
 * client. It then resumes the coroutine from the client's callback with a BillingResponse holding
 * the result code and the returned list, and it logs the outcome.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PlayBillingDataSource(
    private val billingClient: BillingClient,
    private val logger: TaggedLogger,
) : BillingQuerier {

    override suspend fun queryPurchaseHistory(productType: ProductCategory): BillingResponse<PurchaseHistoryRecord> =
        suspendCancellableCoroutine { continuation ->
            logger.v("[v7] getPurchaseHistory - $productType")

            // The product category decides which kind of purchase history the request asks for.
            val params = productType.toPurchaseHistoryParams()

            billingClient.queryPurchaseHistoryAsync(params) { result, list ->
                logger.d("getPurchaseHistory $result - $list")
                // The history list may come back null, and orEmpty turns that into an empty list.
                // BillingResponse therefore always gets a list, even when the result code reports
                // a failure.
                continuation.resumeSafely(
                    BillingResponse(
                        result = result,
                        list = list.orEmpty()
                    )
                )
            }
        }

    override suspend fun queryProductDetails(
        ads: List<AdReference>,
        productDetailsParams: QueryProductDetailsParams,
    ): BillingResponse<ProductDetails> = suspendCancellableCoroutine { continuation ->
        billingClient.queryProductDetailsAsync(productDetailsParams) { result, detailsList ->
            logger.d("queryProductDetailsAsync $result - $detailsList")
            // Unlike the history query, the details list is passed on exactly as the callback
            // delivered it.
            continuation.resumeSafely(BillingResponse(result = result, list = detailsList))
        }
    }
}
