package io.tormera.sdk

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

/**
 * Loads product details from the billing client, a query per product type, records each product's
 * fetch result in the purchase store and keeps the details it got. Products asked for while the
 * client is not connected wait in the store until the next refresh.
 */
internal class ProductDetailsCache(
    val cache: PurchaseStore,
    private val billingConnection: BillingConnection,
    val logger: TaggedLogger,
) {
    /** When the last refresh ran; below zero before the first. */
    @Volatile
    var lastRefreshTime = -1L

    private val loaded = java.util.concurrent.ConcurrentHashMap<String, ProductDetails>()

    suspend fun loadProducts(products: List<AdReference>): List<ProductInfo> {
        cache.mergeGroups(products.groupBy({ it.type }, { it.id }))
        if (billingConnection.billingClient?.isReady != true) {
            logger.d("loadProducts - not connected, pending = $products")
            products.groupBy({ it.type }, { it.id }).forEach { (type, ids) -> cache.addToGroup(type, ids) }
            return emptyList()
        }
        return queryProductDetails(products).map { it.toProductInfo() }
    }

    /** Loads the known products and those left waiting, and clears the waiting ones. */
    suspend fun refresh() {
        val state = cache.state
        val products = ProductCategory.values().flatMap { type ->
            (state.knownPurchaseProducts[type].orEmpty() + state.pendingProductIds()[type].orEmpty()).distinct().map { AdReference(it, type) }
        }
        logger.d("refresh - $products")
        queryProductDetails(products)
        ProductCategory.values().forEach { cache.clearGroup(it) }
    }

    /** The store's details of one product, from those loaded or else queried (both types when the type is unknown). */
    suspend fun getProductDetails(productId: String, type: ProductCategory?): ProductDetails? =
        loaded[productId] ?: queryProductDetails((type?.let { listOf(it) } ?: ProductCategory.values().toList()).map { AdReference(productId, it) })
            .firstOrNull { it.productId == productId }

    suspend fun queryProductDetails(products: List<AdReference>): List<ProductDetails> {
        val source = billingConnection.billingDataSource ?: throw BillingException("Client not initialized")
        return products.groupBy { it.type }.flatMap { (type, group) ->
            val params = QueryProductDetailsParams.newBuilder().setProductList(group.map {
                QueryProductDetailsParams.Product.newBuilder().setProductId(it.id).setProductType(type.toBillingTypeString()).build()
            }).build()
            val response = source.queryProductDetails(group, params)
            cache.applyBillingResults(group, response)
            cache.putProductDetails(response.productDetails)
            response.productDetails.onEach { loaded[it.productId] = it }
        }
    }
}
