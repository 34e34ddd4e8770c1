/*
 * Stand-in for Google Play's billing client (com.android.billingclient:billing 7.1.1), which needs the
 * Play Store and is not here: the classes and members that the app calls, and no more. Its store sells
 * the products of catalogue.json beside this file (the system property billing.catalogue names another
 * file) and answers unpaid: a purchase stays pending and is never charged. Only test code may set
 * BillingStandIn.paid, which makes the purchases after it paid, and read what is owned and consumed (owned,
 * consumed; reset empties the store). It answers at once, on the caller's thread.
 */
package com.android.billingclient.api

import android.app.Activity
import android.content.Context
import org.json.JSONObject
import java.io.File

/** The store behind the client: the catalogue, the user's purchases, what was consumed. */
object BillingStandIn {
    /** Set by tests alone: purchases are paid (PURCHASED) instead of unpaid (PENDING). */
    @JvmField @Volatile var paid = false
    /** The paid purchases the user owns (a consumed one leaves). */
    val owned = mutableListOf<Purchase>()
    /** Every paid purchase, consumed ones included. */
    val history = mutableListOf<Purchase>()
    val consumed = mutableListOf<String>()
    private var count = 0

    fun reset() = synchronized(this) { paid = false; owned.clear(); history.clear(); consumed.clear() }

    internal val catalogue: JSONObject by lazy {
        JSONObject(File(System.getProperty("billing.catalogue", "stubs/com/android/billingclient/api/catalogue.json")).readText())
    }

    internal fun products(): List<ProductDetails> =
        catalogue.getJSONArray("products").let { all -> (0 until all.length()).map { ProductDetails(all.getJSONObject(it)) } }

    internal fun buy(details: ProductDetails): Purchase = synchronized(this) {
        count++
        val state = if (paid) Purchase.PurchaseState.PURCHASED else Purchase.PurchaseState.PENDING
        Purchase(listOf(details.productId), details.productType, "GPA.standin-$count", "standin-token-$count",
            System.currentTimeMillis(), state).also { if (paid) { owned += it; history += it } }
    }

    internal fun ok(): BillingResult = BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.OK).build()

    internal fun result(code: Int, message: String): BillingResult =
        BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build()
}

class BillingClient private constructor(private val listener: PurchasesUpdatedListener?) {
    object BillingResponseCode {
        const val FEATURE_NOT_SUPPORTED = -2
        const val SERVICE_DISCONNECTED = -1
        const val OK = 0
        const val USER_CANCELED = 1
        const val SERVICE_UNAVAILABLE = 2
        const val BILLING_UNAVAILABLE = 3
        const val ITEM_UNAVAILABLE = 4
        const val DEVELOPER_ERROR = 5
        const val ERROR = 6
        const val ITEM_ALREADY_OWNED = 7
        const val ITEM_NOT_OWNED = 8
        const val NETWORK_ERROR = 12
    }

    object ProductType {
        const val INAPP = "inapp"
        const val SUBS = "subs"
    }

    class Builder internal constructor() {
        private var listener: PurchasesUpdatedListener? = null
        fun setListener(listener: PurchasesUpdatedListener) = apply { this.listener = listener }
        fun enablePendingPurchases(params: PendingPurchasesParams) = this
        /**
         * Google Play's builder throws IllegalArgumentException from build() when no purchases
         * listener was set or pending purchases were not enabled; this one checks neither and
         * builds a client with a null listener.
         */
        fun build() = BillingClient(listener)
    }

    companion object {
        @JvmStatic fun newBuilder(context: Context) = Builder()
    }

    @Volatile var isReady = false
        private set

    fun startConnection(listener: BillingClientStateListener) {
        isReady = true
        listener.onBillingSetupFinished(BillingStandIn.ok())
    }

    fun endConnection() {
        isReady = false
    }

    /** The answer while connected, else SERVICE_DISCONNECTED. */
    private fun answer(): BillingResult =
        if (isReady) BillingStandIn.ok() else BillingStandIn.result(BillingResponseCode.SERVICE_DISCONNECTED, "not connected")

    fun queryProductDetailsAsync(params: QueryProductDetailsParams, listener: ProductDetailsResponseListener) {
        val found = BillingStandIn.products().filter { p -> params.productList.any { it.productId == p.productId && it.productType == p.productType } }
        listener.onProductDetailsResponse(answer(), if (isReady) found else emptyList())
    }

    fun queryPurchasesAsync(params: QueryPurchasesParams, listener: PurchasesResponseListener) {
        // Only paid purchases are kept in owned, so a pending purchase never shows here, whereas
        // Google Play's query also returns pending purchases with state PENDING.
        val owned = synchronized(BillingStandIn) { BillingStandIn.owned.filter { it.productType == params.productType } }
        listener.onQueryPurchasesResponse(answer(), if (isReady) owned else emptyList())
    }

    fun queryPurchaseHistoryAsync(params: QueryPurchaseHistoryParams, listener: PurchaseHistoryResponseListener) =
        queryPurchaseHistoryAsync(params.productType, listener)

    /** Looked up by name: InAppPurchaseManager takes the 7.x history query (PlayBillingDataSource) when it is there. */
    fun queryPurchaseHistoryAsync(productType: String, listener: PurchaseHistoryResponseListener) {
        // Every paid purchase of the type comes back, consumed ones included, whereas Google
        // Play's history query gives only the most recent purchase of each product.
        val records = synchronized(BillingStandIn) { BillingStandIn.history.filter { it.productType == productType }.map { PurchaseHistoryRecord(it) } }
        listener.onPurchaseHistoryResponse(answer(), if (isReady) records else null)
    }

    /** Buys the first product of the flow: the purchase comes to the client's listener, unpaid unless a test set paid. */
    fun launchBillingFlow(activity: Activity, params: BillingFlowParams): BillingResult {
        val result = answer()
        if (!isReady) return result
        val purchase = BillingStandIn.buy(params.productDetailsParamsList.first().productDetails)
        listener?.onPurchasesUpdated(result, listOf(purchase))
        return result
    }

    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) {
        val purchase = synchronized(BillingStandIn) { BillingStandIn.owned.firstOrNull { it.purchaseToken == params.purchaseToken } }
        // This flips the same Purchase object the app got from its listener or a query, so a copy
        // it already holds reads as acknowledged; Google Play's Purchase is read from fixed JSON,
        // and a held one keeps its old value.
        purchase?.isAcknowledged = true
        listener.onAcknowledgePurchaseResponse(if (purchase != null) answer() else BillingStandIn.result(BillingResponseCode.ITEM_NOT_OWNED, "not owned"))
    }

    fun consumeAsync(params: ConsumeParams, listener: ConsumeResponseListener) {
        val removed = synchronized(BillingStandIn) {
            BillingStandIn.owned.removeAll { it.purchaseToken == params.purchaseToken }.also { if (it) BillingStandIn.consumed += params.purchaseToken }
        }
        listener.onConsumeResponse(if (removed) answer() else BillingStandIn.result(BillingResponseCode.ITEM_NOT_OWNED, "not owned"), params.purchaseToken)
    }

    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) =
        listener.onBillingConfigResponse(answer(), BillingConfig(BillingStandIn.catalogue.getString("country_code")))
}

class BillingResult private constructor(val responseCode: Int, val debugMessage: String) {
    class Builder internal constructor() {
        private var code = 0
        private var message = ""
        fun setResponseCode(code: Int) = apply { this.code = code }
        fun setDebugMessage(message: String) = apply { this.message = message }
        fun build() = BillingResult(code, message)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }

    override fun toString() = "Response Code: $responseCode, Debug Message: $debugMessage"
}

class BillingConfig(val countryCode: String)

class Purchase internal constructor(
    val products: List<String>,
    internal val productType: String,
    val orderId: String?,
    val purchaseToken: String,
    val purchaseTime: Long,
    val purchaseState: Int,
) {
    object PurchaseState {
        const val UNSPECIFIED_STATE = 0
        const val PURCHASED = 1
        const val PENDING = 2
    }

    /**
     * Always 1 here, while Google Play reports the quantity bought, which is above 1 for
     * multi-quantity purchases.
     */
    val quantity = 1
    /**
     * A fixed text, not a signature of the purchase data, so a check against the app's public key,
     * as is done with Google Play's signatures, cannot pass.
     */
    val signature = "standin-signature"
    var isAcknowledged = false
        internal set
}

class PurchaseHistoryRecord internal constructor(purchase: Purchase) {
    val products = purchase.products
    val purchaseToken = purchase.purchaseToken
    val purchaseTime = purchase.purchaseTime
    val quantity = purchase.quantity
}

/** A catalogue entry as the store describes it. */
class ProductDetails internal constructor(json: JSONObject) {
    val productId: String = json.getString("id")
    val productType: String = json.getString("type")
    val name: String = json.getString("name")
    val description: String = json.getString("description")
    private val phase = PricingPhase(json)
    val oneTimePurchaseOfferDetails = if (productType == BillingClient.ProductType.INAPP) OneTimePurchaseOfferDetails(phase) else null
    val subscriptionOfferDetails = if (productType == BillingClient.ProductType.SUBS) listOf(SubscriptionOfferDetails(productId, phase)) else null

    class OneTimePurchaseOfferDetails internal constructor(phase: PricingPhase) {
        val formattedPrice = phase.formattedPrice
        val priceAmountMicros = phase.priceAmountMicros
        val priceCurrencyCode = phase.priceCurrencyCode
    }

    class SubscriptionOfferDetails internal constructor(productId: String, phase: PricingPhase) {
        val offerToken = "$productId-offer"
        val basePlanId = "$productId-monthly"
        val offerId: String? = null
        val pricingPhases = PricingPhases(listOf(phase))
    }

    class PricingPhases internal constructor(val pricingPhaseList: List<PricingPhase>)

    class PricingPhase internal constructor(json: JSONObject) {
        val formattedPrice: String = json.getString("formatted_price")
        val priceAmountMicros: Long = json.getLong("price_micros")
        val priceCurrencyCode: String = json.getString("currency")
        val billingPeriod: String = json.optString("billing_period", "")
        val billingCycleCount = 0
        /** 1: renews until cancelled (a subscription); 3: paid once. */
        val recurrenceMode = if (billingPeriod.isEmpty()) 3 else 1
    }

    override fun toString() = "ProductDetails($productId, $productType)"
}

class PendingPurchasesParams private constructor() {
    class Builder internal constructor() {
        fun enableOneTimeProducts() = this
        fun build() = PendingPurchasesParams()
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class GetBillingConfigParams private constructor() {
    class Builder internal constructor() {
        fun build() = GetBillingConfigParams()
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class AcknowledgePurchaseParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = AcknowledgePurchaseParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class ConsumeParams private constructor(val purchaseToken: String) {
    class Builder internal constructor() {
        private var token = ""
        fun setPurchaseToken(token: String) = apply { this.token = token }
        fun build() = ConsumeParams(token)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryProductDetailsParams private constructor(val productList: List<Product>) {
    class Product private constructor(val productId: String, val productType: String) {
        class Builder internal constructor() {
            private var id = ""
            private var type = ""
            fun setProductId(id: String) = apply { this.id = id }
            fun setProductType(type: String) = apply { this.type = type }
            fun build() = Product(id, type)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var products = emptyList<Product>()
        fun setProductList(products: List<Product>) = apply { this.products = products }
        fun build() = QueryProductDetailsParams(products)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchasesParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchasesParams(type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class QueryPurchaseHistoryParams private constructor(val productType: String) {
    class Builder internal constructor() {
        private var type = ""
        fun setProductType(type: String) = apply { this.type = type }
        fun build() = QueryPurchaseHistoryParams(type)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

class BillingFlowParams private constructor(val productDetailsParamsList: List<ProductDetailsParams>) {
    class ProductDetailsParams private constructor(val productDetails: ProductDetails) {
        class Builder internal constructor() {
            private var details: ProductDetails? = null
            fun setProductDetails(details: ProductDetails) = apply { this.details = details }
            /**
             * The offer token is dropped, so the purchase is the same whichever offer is passed,
             * and a subscription without a token is not refused, unlike the library, which
             * requires one for subscriptions.
             */
            fun setOfferToken(offerToken: String) = this
            fun build() = ProductDetailsParams(details!!)
        }

        companion object {
            @JvmStatic fun newBuilder() = Builder()
        }
    }

    class Builder internal constructor() {
        private var list = emptyList<ProductDetailsParams>()
        fun setProductDetailsParamsList(list: List<ProductDetailsParams>) = apply { this.list = list }
        fun build() = BillingFlowParams(list)
    }

    companion object {
        @JvmStatic fun newBuilder() = Builder()
    }
}

interface BillingClientStateListener {
    fun onBillingSetupFinished(result: BillingResult)
    fun onBillingServiceDisconnected()
}

fun interface PurchasesUpdatedListener {
    fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?)
}

fun interface ProductDetailsResponseListener {
    fun onProductDetailsResponse(result: BillingResult, productDetailsList: List<ProductDetails>)
}

fun interface PurchasesResponseListener {
    fun onQueryPurchasesResponse(result: BillingResult, purchases: List<Purchase>)
}

fun interface PurchaseHistoryResponseListener {
    fun onPurchaseHistoryResponse(result: BillingResult, records: List<PurchaseHistoryRecord>?)
}

fun interface AcknowledgePurchaseResponseListener {
    fun onAcknowledgePurchaseResponse(result: BillingResult)
}

fun interface ConsumeResponseListener {
    fun onConsumeResponse(result: BillingResult, purchaseToken: String)
}

fun interface BillingConfigResponseListener {
    fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?)
}
