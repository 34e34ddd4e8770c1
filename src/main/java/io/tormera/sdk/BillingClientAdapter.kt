/*
 * Adapts the billing client to BillingQuerier. The purchase history query returns a fixed result
 * without calling the client. Product details are requested through queryProductDetailsAsync,
 * which is looked up by reflection. Its listener is a dynamic Proxy of an interface loaded by
 * name, and the proxy's handler resumes the suspended coroutine when the response arrives.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.QueryProductDetailsParams
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.lang.reflect.Method
import java.lang.reflect.Proxy

internal class BillingClientAdapter(
    private val billingClient: BillingClient,
    private val logger: TaggedLogger
) : BillingQuerier {

    @Suppress("DEPRECATION")
    override suspend fun queryPurchaseHistory(productType: ProductCategory): BillingResponse<PurchaseHistoryRecord> {
        // The response code and message are fixed, the record list is always empty, and
        // billingClient is never used here.
        val result = BillingResult.newBuilder().setResponseCode(-36)
            .setDebugMessage("Billing version 8").build()
        return BillingResponse(result, emptyList())
    }

    override suspend fun queryProductDetails(
        products: List<AdReference>,
        params: QueryProductDetailsParams
    ): BillingResponse<ProductDetails> =
        suspendCancellableCoroutine { continuation ->
            billingClient.javaClass.getMethod(
                "queryProductDetailsAsync",
                QueryProductDetailsParams::class.java,
                Class.forName("com.android.billingclient.api.ProductDetailsResponseListener")
            ).invoke(billingClient, params, createProductDetailsListener(continuation))
        }

    companion object {

        private fun handleProductDetailsResponse(
            continuation: CancellableContinuation<BillingResponse<ProductDetails>>,
            proxy: Any?,
            method: Method,
            os: Array<Any>
        ): Any? {
            // Only onProductDetailsResponse is handled; any other call made on the proxy returns
            // null without resuming the continuation.
            if (method.name == "onProductDetailsResponse") {
                val result = os[0] as BillingResult
                // The product list is read reflectively from the second argument, and elements
                // that are not ProductDetails are dropped: three elements with one of another type
                // give two.
                val productDetailsList = os[1].javaClass
                    .getMethod("getProductDetailsList").invoke(os[1]) as List<*>
                val list = mutableListOf<ProductDetails>()
                for (pdr in productDetailsList) {
                    if (pdr is ProductDetails) {
                        list.add(pdr)
                    }
                }
                continuation.resumeSafely(BillingResponse(result, list))
            }
            return null
        }
    }

    private fun createProductDetailsListener(continuation: CancellableContinuation<BillingResponse<ProductDetails>>): Any {
        // The proxy is defined with this class's class loader, and every listener call goes to
        // handleProductDetailsResponse.
        return Proxy.newProxyInstance(
            BillingClientAdapter::class.java.classLoader,
            arrayOf(Class.forName("com.android.billingclient.api.ProductDetailsResponseListener"))
        ) { proxy, method, os -> handleProductDetailsResponse(continuation, proxy, method, os) }
    }
}
