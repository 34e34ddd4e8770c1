/*
 * Runs the Play Billing side of the SDK: it connects the billing client, loads product details,
 * turns purchase updates into results and analytics events, and records past purchases in the
 * store. startConnection builds the client, picks a history data source by reflection, registers a
 * foreground handler and connects. Every ON_CONNECTED state may refresh product details, then
 * starts the refresher and runs syncPurchases. onPurchasesUpdated reads pendingProduct and
 * pendingOffer and takes the deferred out of pendingResult, so that deferred is completed at most
 * once. syncPurchases runs under a mutex and waits for the manifest before it queries history.
 */
package io.tormera.sdk

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import io.tormera.sdk.AnalyticEventMeta.PurchaseEvents.PurchaseAnalyticData
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicReference

/**
 * Acts as the purchase handler, product filter and connection listener for its own
 * BillingConnection. It owns the product-details cache and the purchase refresher built on that
 * connection.
 */
internal class InAppPurchaseManager(
    context: Context,
    breathMonitor: BreathMonitor,
    private val manifestCache: ManifestCache,
    private val purchaseObserver: PurchaseObserver,
    private val billingConfigCache: BillingConfigCache,
    private val activePurchasesCache: ActivePurchasesCache,
    val cache: PurchaseStore,
    private val analytics: AnalyticsHandler,
    val logger: Logger,
    val ioDispatcher: CoroutineDispatcher,
) : PurchasesUpdateListener, ProductFilter, BillingConnectionListener {

    /**
     * When set, sendEvent hands purchase, cancel and failure events to this callback instead of
     * analytics. Fetch-failure and historic-purchase events always go straight to analytics.
     */
    var eventListener: ((AnalyticEventMeta) -> Unit)? = null

    /**
     * Volatile so billing callbacks on other threads see the latest value. onPurchasesUpdated
     * reads it once, while handlePurchase reads it again for each product.
     */
    @Volatile
    var pendingProduct: ProductInfo? = null

    /**
     * In emitPurchasedProducts only the purchased id that equals the product id passed in gets
     * this checkout's game product id and external id.
     */
    @Volatile
    var pendingOffer: PurchaseCheckout? = null

    /**
     * Holds the manifest subscription made while syncPurchases waits for a manifest; the elvis
     * assignment keeps it to a single registration.
     */
    private var cancelRetry: ObserverRegistry.Subscription? = null

    /**
     * Passes this manager as purchaseHandler, so the connection can report purchase updates back
     * to onPurchasesUpdated.
     */
    val billingConnection = BillingConnection(
        context = context,
        billingLifecycle = breathMonitor,
        purchaseHandler = this,
        analytics = analytics,
        logger = TaggedLogger(ClassNameResolver.simpleNameOf(BillingConnection::class.java)),
    )
    /**
     * Shares the purchase store and connection with this manager; startConnection reads and sets
     * its lastRefreshTime to throttle refreshes.
     */
    val productDetailsCache = ProductDetailsCache(cache, billingConnection, TaggedLogger(ClassNameResolver.simpleNameOf(ProductDetailsCache::class.java)))
    /**
     * Started after each successful purchase update and on every connected state.
     */
    private val purchaseRefresher = BillingHost(cache, billingConnection, analytics, this, ioDispatcher, TaggedLogger(ClassNameResolver.simpleNameOf(BillingHost::class.java)))
    /**
     * getAndSet(null) in onPurchasesUpdated hands the deferred to one update only; a second update
     * then finds null and completes nothing.
     */
    val pendingResult = AtomicReference<CompletableDeferred<ShowResult>?>(null)
    /**
     * Chooses whether handlePurchase removes or adds ids in the active-purchases cache, and is
     * copied into every purchase analytics payload.
     */
    val wasAdvertised = AtomicBoolean(false)
    /**
     * Starts true and is set false once startConnection's first connect attempt finishes, whether
     * it succeeded or failed. While it is true, a connected callback skips the config refresh and
     * advertising clear, because startConnection does both itself after a successful connect.
     */
    private val isActive = AtomicBoolean(true)
    /**
     * Serialises syncPurchases so two connection callbacks cannot query history and write the
     * store at the same time.
     */
    private val mutex = Mutex()

    /**
     * Returns the loaded products plus an UnavailableProduct for each requested id that didn't
     * load. Products with no offers are still returned but reported as "unknown_price". A
     * BillingException yields an empty list.
     */
    override suspend fun filterProducts(products: List<AdReference>): List<AdReference> = withContext(ioDispatcher) {
        logger.debug("load - productIds = $products")
        // An empty request returns before any billing call is made.
        if (products.isEmpty()) return@withContext emptyList()

        try {
            val pd = productDetailsCache.loadProducts(products)

            // Products with no offers stay in the result; this loop only reports them.
            pd.filter { it.offers.isEmpty() }.forEach { product ->
                analytics.showWithOptions(
                    AnalyticEventMeta(
                        name = "purchase_product_fetch_failed",
                        payload = mapOf(
                            "product" to product.productId,
                            "product_id" to product.productId,
                            "type" to product.type.label,
                            "reason" to "unknown_price",
                            "detailed_reason" to "",
                        ) + PaymentInfo.NATIVE.toParameters(),
                    )
                )
            }

            // Example: a request for a, b and c that loads a and c makes invalidProducts [b], and
            // the result is a, c, then an UnavailableProduct for b. Loaded products always come
            // first, not in request order.
            val validIds = pd.map { it.productId }
            logger.debug("load - loaded ids = $validIds")
            val invalidProducts = products.filter { it.id !in validIds }
            logger.debug("load - invalidProducts ids = ${invalidProducts.joinToString { it.id }}")
            // Each missing product gets its stored error or a fallback code, and that code becomes
            // the event's reason string.
            val failed = mapProductStatuses(invalidProducts)

            failed.forEach { f ->
                analytics.showWithOptions(
                    AnalyticEventMeta(
                        name = "purchase_product_fetch_failed",
                        payload = mapOf(
                            "product" to f.productId,
                            "product_id" to f.productId,
                            "type" to f.type.label,
                            "reason" to billingResponseCodeToString(f.errorCode),
                            "detailed_reason" to (f.debugMessage ?: ""),
                        ) + PaymentInfo.NATIVE.toParameters(),
                    )
                )
            }
            pd + failed
        } catch (e: BillingException) {
            logger.debug("load - failed")
            emptyList()
        }
    }

    /**
     * Builds an UnavailableProduct for each id that failed to load, using errors kept in the
     * store's state.
     */
    private fun mapProductStatuses(products: List<AdReference>): List<UnavailableProduct> {
        if (products.isEmpty()) return emptyList()
        val errors = cache.state.productErrors()
        val client = billingConnection.billingClient
        // Fallback error code when no stored error exists, depending on whether the client is connected
        val defaultCode = if (client?.isReady == true) -39 else -38
        return products.map { product ->
            val error = errors[product.type]?.get(product.id)
            UnavailableProduct(product.id, product.type, error?.code ?: defaultCode, error?.message)
        }
    }

    override suspend fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        val productIds = purchases?.flatMap { it.products }
        logger.debug("onPurchasesUpdated - result = $result, productIds = $productIds")
        // Reading these values once keeps every later step of this update tied to the same product
        // and offer.
        val capturedProduct = pendingProduct
        val capturedOffer = pendingOffer
        val deferred = pendingResult.getAndSet(null)

        when {
            // Success needs both an OK code and a non-empty list. OK with a null or empty list
            // falls to the else branch and is reported as purchase_failed.
            result.responseCode == BillingClient.BillingResponseCode.OK
                    && purchases != null && purchases.isNotEmpty() -> {
                logger.debug("onPurchasesUpdated - handling purchases")
                // Every purchase is handled, so events are sent and the store is updated for each
                // one, but the caller's deferred receives only the first purchase's outcome.
                val outcomes = purchases.map { handlePurchase(it) }
                // The captured type may be null when no product was pending.
                activePurchasesCache.updateAdvertising(billingConnection, capturedProduct?.type)
                // The paid ones are acknowledged or consumed.
                purchaseRefresher.start()
                // Purchased products go to the observer only when a product was pending for this
                // flow.
                capturedProduct?.let { emitPurchasedProducts(purchases, it.type, it.productId, capturedOffer) }
                deferred?.complete(outcomes.first())
                logger.debug("onPurchasesUpdated - done")
            }
            else -> {
                logger.debug("onPurchasesUpdated - purchase not completed")
                if (purchases != null && purchases.isNotEmpty()) {
                    // One failure or cancel event is sent per product id, but only the first id's
                    // outcome completes the deferred.
                    purchases.flatMap { it.products }.forEachIndexed { index, id ->
                        val outcome = handleBillingError(result, id, capturedProduct?.type)
                        if (index == 0) {
                            deferred?.complete(outcome)
                        }
                    }
                } else {
                    // With no purchases the error is reported once, under the pending product id
                    // or "unknown".
                    val outcome = handlePurchaseError(
                        responseCode = result.responseCode,
                        debugMessage = result.debugMessage,
                        productId = capturedProduct?.productId ?: "unknown",
                        productType = capturedProduct?.type
                    )
                    deferred?.complete(outcome)
                }
                logger.debug("onPurchasesUpdated - done")
            }
        }
    }

    override fun onBillingDisconnected() {
        logger.debug("onBillingDisconnected")
        // Always passes CONSUMABLE, whatever type was being bought.
        activePurchasesCache.updateAdvertising(billingConnection, ProductCategory.CONSUMABLE)
    }

    suspend fun startConnection() {
        // Runs on every connection state the connection or the foreground handler reports; only
        // ON_CONNECTED does any work.
        val onStateChanged: suspend (BillingConnectionState) -> Unit = { state ->
            logger.debug("onStateChanged - isActive = ${isActive.get()}, status = ${state.status}")
            if (state.status == ConnectionStatus.ON_CONNECTED) {
                if (!isActive.get()) {
                    billingConfigCache.refresh(billingConnection)
                    activePurchasesCache.clearAdvertising(billingConnection)
                }

                // Product details are refreshed on first connection, when ids are pending,
                // or when the last refresh is at least 20 minutes old
                productDetailsCache.logger.debug("refresh product details requested")
                // A negative lastRefreshTime means no refresh has run yet.
                val shouldRefresh = if (productDetailsCache.lastRefreshTime < 0L) {
                    productDetailsCache.logger.debug("first refresh")
                    true
                } else if (productDetailsCache.cache.state.pendingProductIds().values.any { it.isNotEmpty() }) {
                    productDetailsCache.logger.debug("pending product ids found")
                    true
                } else {
                    val elapsed = System.currentTimeMillis() - productDetailsCache.lastRefreshTime
                    productDetailsCache.logger.debug("last refresh ${elapsed / 60000} minutes ago")
                    // 1200000 ms is 20 minutes. Example: a refresh 25 minutes ago gives 1500000,
                    // which is at least 1200000, so details are refreshed; after 10 minutes they
                    // are not, unless ids are pending.
                    elapsed >= 1200000
                }
                if (shouldRefresh) {
                    // The time is stamped before refresh runs, so a slow or failing refresh still
                    // holds off the next one for 20 minutes unless ids are pending.
                    productDetailsCache.lastRefreshTime = System.currentTimeMillis()
                    productDetailsCache.refresh()
                }

                // These two steps run on every connected state, including reconnects, whether or
                // not details were refreshed.
                purchaseRefresher.start()
                syncPurchases()
            }
        }

        billingConnection.logger.debug("startConnection")
        // Pending purchases are enabled for one-time products, so purchases can come back in the
        // PENDING state.
        val billingClient = BillingClient.newBuilder(billingConnection.context)
            .setListener(billingConnection)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .build()

        // Older billing libraries still expose queryPurchaseHistoryAsync
        val billingDataSource = try {
            // A library without the listener class (ClassNotFoundException) or the method
            // (NoSuchMethodException) selects BillingClientAdapter.
            billingClient.javaClass.getMethod(
                "queryPurchaseHistoryAsync",
                String::class.java,
                Class.forName("com.android.billingclient.api.PurchaseHistoryResponseListener"),
            )
            // Chosen only when both the listener class and the method resolve on this client.
            PlayBillingDataSource(
                billingClient = billingClient,
                logger = TaggedLogger(PlayBillingDataSource::class.simpleName!!))
        } catch (e: ReflectiveOperationException) {
            BillingClientAdapter(
                billingClient = billingClient,
                logger = TaggedLogger(ClassNameResolver.simpleNameOf(BillingClientAdapter::class.java))
            )
        }

        // Both the data source and the client are set on the connection before the handler is
        // registered and connect is called, so callbacks from either find a client.
        billingConnection.billingDataSource = billingDataSource
        billingConnection.billingClient = billingClient

        // The subscription is kept on the connection, so the foreground handler can drive
        // onStateChanged later.
        billingConnection.breathSubscription = billingConnection.breathMonitor.register(ForegroundActionHandler(billingConnection, onStateChanged))

        val state = billingConnection.connect(onStateChanged)
        // A failed first connect still clears isActive, so a later connected callback will refresh
        // the config and clear advertising.
        if (state.status != ConnectionStatus.ON_CONNECTED) {
            isActive.set(false)
            return
        }
        logger.debug("startConnection - connected")
        billingConfigCache.refresh(billingConnection)
        activePurchasesCache.clearAdvertising(billingConnection)
        // Clearing isActive only here means that, during this first connect, the callback leaves
        // those two steps to the lines above.
        isActive.set(false)
    }

    suspend fun syncPurchases() {
        mutex.withLock {
            // Only a state that is exactly true skips the sync; false or null goes on.
            if (cache.state.isEnabled() == true) {
                logger.debug("syncPurchases - skipped")
                return
            }
            if (!manifestCache.hasManifest) {
                logger.debug("syncPurchases - manifest not ready")
                // Without a manifest, one SessionStartHandler is registered to call back later,
                // and the sync ends with no store change.
                cancelRetry = cancelRetry ?: manifestCache.register(SessionStartHandler(this))
                return
            }
            // With the manifest present, the registered retry's block is invoked before querying.
            cancelRetry?.block?.invoke()

            logger.debug("syncPurchases - querying past purchases")
            try {
                // Consumables are queried before subscriptions; a retryable failure in either
                // throws, which skips every later step, including the store update.
                val consumablePurchases = queryPastPurchasesForType(ProductCategory.CONSUMABLE)
                val subscriptionPurchases = queryPastPurchasesForType(ProductCategory.AUTO_RENEWABLE)
                val allPurchases = consumablePurchases + subscriptionPurchases
                // Each historic purchase is reported with flags marking it historical and not
                // first-time, during an ad or advertised.
                allPurchases.forEach { pd ->
                    analytics.showWithOptions(
                        AnalyticEventMeta.PurchaseEvents.purchaseWithPricing(
                            PurchaseAnalyticData(pd.productId, pd.productType, false, false, false, true),
                            pd.purchaseToken,
                            purchaseStateName(pd.purchaseState),
                            pd.purchaseTime,
                            pd.quantity,
                            pd.formattedPrice,
                            pd.price,
                            pd.priceCurrencyCode,
                            pd.priceAmountMicros,
                        )
                    )
                }

                // Advertising is deleted only when neither type returned any purchase.
                if (allPurchases.isEmpty()) {
                    activePurchasesCache.deleteAdvertising(billingConnection)
                }

                // The active flag is set only after a full sync, so a failed sync is tried again
                // on the next connected state.
                cache.addDistinctItems(allPurchases.map { it.productId })
                cache.setActiveFlag()
            } catch (e: Exception) {
                // Any failure is only logged; the store keeps its earlier state.
                logger.debug("syncPurchases - failed")
            }
        }
    }

    private suspend fun handlePurchase(purchase: Purchase): ShowResult {
        // A purchase with no product ids is handled under the single id "unknown".
        val productIds = purchase.products.ifEmpty { listOf("unknown") }
        logger.debug("handlePurchase - productIds = $productIds")

        // A purchased state returns PurchaseDone; any other state, such as pending, returns
        // NotCompleted.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            productIds.forEach {
                // Uses the live pendingProduct type, not the value captured in onPurchasesUpdated.
                val d = getPurchaseDetails(purchase, it, pendingProduct?.type)
                sendPurchaseEvent(purchase, it, d, PURCHASE_STATUS_COMPLETED)
            }
            // Ids are stored only when the purchase carried real product ids.
            if (productIds.firstOrNull() != "unknown") cache.addDistinctItems(productIds)
            return ShowResult.PurchaseDone(
                orderId = purchase.orderId,
                purchaseToken = purchase.purchaseToken,
                quantity = purchase.quantity,
            )
        }

        logger.debug("handlePurchase - not purchased, state = ${purchase.purchaseState}")
        // This branch runs only for a purchase that is not yet purchased.
        if (wasAdvertised.get()) activePurchasesCache.removeIds(productIds) else activePurchasesCache.addIds(productIds)

        productIds.forEach {
            val d = getPurchaseDetails(purchase, it, pendingProduct?.type)
            sendPurchaseEvent(purchase, it, d, PURCHASE_STATUS_NOT_COMPLETED)
        }
        return ShowResult.NotCompleted
    }

    private fun sendPurchaseEvent(purchase: Purchase, productId: String, details: PurchaseDetails?, status: Int) {
        val data = buildPurchaseData(productId, details?.productType)
        val state = purchaseStateName(purchase.purchaseState)
        // Formats the price to two decimals in English, so 4.99 becomes "4.99" and 1234.5 becomes
        // "1234.50".
        val formattedPrice = String.format(Locale.ENGLISH, "%.2f", details?.price)
        val attrs = data.toEventParams() + mapOf(
            "order_id" to purchase.orderId,
            "purchase_token" to purchase.purchaseToken,
            "purchase_timestamp" to purchase.purchaseTime.toString(),
            "state" to state,
            "price" to details?.formattedPrice,
            "formatted_price" to formattedPrice,
            "currency_code" to details?.priceCurrencyCode,
            "price_amount_micros" to details?.priceAmountMicros.toString(),
            "quantity" to purchase.quantity.toString(),
        )

        sendEvent(
            AnalyticEventMeta(
                name = TypeNameMapper.nameOf(status),
                payload = attrs,
                priority = Priority.HIGHEST,
            )
        )
    }

    /**
     * Builds the shared analytics flags for a purchase, read from the store's current state.
     */
    private fun buildPurchaseData(productId: String, productType: ProductCategory?): PurchaseAnalyticData {
        val state = cache.state
        // The purchase counts as first-time when the store has no purchased ids, or its list is
        // null.
        val isEmpty = state.purchasedProductIds().isNullOrEmpty()
        val isPurchased = state.advertisedProductIds().contains(productId)
        return PurchaseAnalyticData(
            productId = productId,
            type = productType,
            wasAdvertised = wasAdvertised.get(),
            isDuringAd = isPurchased,
            isFirstTime = isEmpty,
            isHistoric = false,
        )
    }

    /**
     * Returns null when the product's details are not found or any exception is thrown, so event
     * and observer fields can be left empty.
     */
    private suspend fun getPurchaseDetails(purchase: Purchase, productId: String, productType: ProductCategory?): PurchaseDetails? {
        return try {
            productDetailsCache.getProductDetails(productId, productType)?.let {
                purchase.toPurchaseRecord(it)
            }
        } catch (e: Exception) {
            logger.debug("getPurchaseDetails - productId = $productId")
            null
        }
    }

    private suspend fun processHistoricalPurchases(
        type: ProductCategory,
        historyList: List<PurchaseHistoryRecord>,
    ): List<PurchaseDetails> {
        logger.debug("processHistoricalPurchases - type = $type")
        // Records with no product ids are dropped before the details query.
        val validRecords = historyList.filter { it.products.isNotEmpty() }
        val references = validRecords.flatMap { record -> record.products.map { AdReference(it, type) } }
        // One details query covers every product of every record, and each record then picks from
        // its results.
        val allProductDetails = productDetailsCache.queryProductDetails(references)
        return buildList {
            validRecords.forEach { record ->
                val purchaseDetailsList = record.products.mapNotNull { productId ->
                    allProductDetails.firstOrNull { it.productId == productId }?.let { details ->
                        val annotated = details.toOffers()
                        // Pricing comes from the first offer's first phase; a product without one is
                        // dropped like an unknown one.
                        val pricingPhase = annotated.offers.firstOrNull()?.pricingPhases?.firstOrNull() ?: return@let null
                        // Price is the first phase's priceMicros divided by 1E06, so 4990000
                        // micros gives 4.99.
                        PurchaseDetails(
                            record.purchaseToken,
                            productId,
                            record.purchaseTime,
                            1,
                            record.quantity,
                            pricingPhase.price,
                            pricingPhase.priceMicros,
                            pricingPhase.currencyCode,
                            pricingPhase.priceMicros / 1E06,
                            annotated.type,
                        )
                    }
                }
                // A product id with no loaded details or no pricing phase is left out of the list.
                addAll(purchaseDetailsList)
            }
        }
    }

    private suspend fun queryPastPurchasesForType(productType: ProductCategory): List<PurchaseDetails> {
        logger.debug("queryPastPurchasesForType - type = $productType")
        val historyResult = billingConnection.queryPurchaseHistory(productType)
        val billingResult = historyResult.billingResult

        if (billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            logger.debug("queryPastPurchasesForType - failed - response = $billingResult")
            // A retryable failure throws, so syncPurchases stops and retries later. Any other
            // failure is reported once and yields an empty list, so the other product type is
            // still queried.
            if (billingResult.isRetryable()) throw Exception("Retry when possible")
            val billingError = billingResult.billingResultToString()
            val debugMessage = billingResult.debugMessage
            val failure = mapOf(
                "reason" to billingError,
                "detailed_reason" to (debugMessage ?: ""),
            )
            val product = mapOf(
                "product" to "unknown",
                "product_id" to "unknown",
                "type" to productType.label,
                "first_time" to false.toString(),
                "during_ad" to false.toString(),
                "was_advertised" to false.toString(),
                "historical_purchase" to true.toString(),
            )
            analytics.showWithOptions(
                AnalyticEventMeta(
                    name = "purchase_client_failed",
                    payload = failure + (product + PaymentInfo.NATIVE.toParameters()),
                )
            )
            return emptyList()
        }
        val historyList = historyResult.purchaseHistoryRecords
        logger.debug("queryPastPurchasesForType - purchaseHistoryList = $historyList")
        // An empty history skips the product details query entirely.
        val purchaseHistoryData = if (historyList.isEmpty()) emptyList() else processHistoricalPurchases(productType, historyList)
        logger.debug("queryPastPurchasesForType - purchaseHistoryData = $purchaseHistoryData")
        return purchaseHistoryData
    }

    private suspend fun emitPurchasedProducts(
        purchases: List<Purchase>,
        productType: ProductCategory?,
        productId: String,
        checkout: PurchaseCheckout?,
    ) {
        // Any error while reading the billing config only leaves the country code null.
        val countryCode = try {
            billingConfigCache.get()?.countryCode
        } catch (e: Exception) {
            logger.debug("emitPurchasedProducts - billing config unavailable")
            null
        }
        // One purchased product is built for each product id of each purchase.
        val purchasedProducts = purchases.flatMap { purchase ->
            purchase.products.map { purchasedId ->
                val details = getPurchaseDetails(purchase, purchasedId, productType)
                val offer = checkout?.takeIf { purchasedId == productId }
                TormeraPurchasedProduct(
                    purchasedId,
                    purchase.orderId,
                    purchase.purchaseToken,
                    purchase.quantity,
                    purchase.purchaseTime,
                    when (purchase.purchaseState) {
                        // Billing purchase states map one to one, and any other value maps to
                        // UNKNOWN.
                        Purchase.PurchaseState.PENDING ->
                            TormeraPurchaseStatus.PENDING

                        Purchase.PurchaseState.PURCHASED ->
                            TormeraPurchaseStatus.PURCHASED

                        Purchase.PurchaseState.UNSPECIFIED_STATE ->
                            TormeraPurchaseStatus.UNSPECIFIED
                        else -> TormeraPurchaseStatus.UNKNOWN
                    },
                    details?.productType?.let {
                        // The product type is known only when details were found; otherwise it is
                        // null.
                        when (it) {
                            ProductCategory.CONSUMABLE -> TormeraProductType.CONSUMABLE
                            ProductCategory.AUTO_RENEWABLE -> TormeraProductType.AUTO_RENEWABLE
                        }
                    },
                    details?.price,
                    details?.priceCurrencyCode,
                    countryCode,
                    purchase.isAcknowledged,
                    purchase.signature,
                    offer?.gameProductId,
                    offer?.externalId,
                )
            }
        }
        // The observer receives the whole list at once, even when it is empty.
        purchaseObserver.onUserPurchasedProducts(purchasedProducts)
    }

    /**
     * Sends a cancel or failure event and returns the matching result; only USER_CANCELED counts
     * as a cancel.
     */
    private fun handlePurchaseError(responseCode: Int, debugMessage: String?, productId: String, productType: ProductCategory?): ShowResult {
        val purchaseData = buildPurchaseData(productId, productType)
        return if (responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            logger.debug("handlePurchaseState - user canceled - productId = $productId")
            sendEvent(
                AnalyticEventMeta(
                    name = "purchase_cancelled",
                    payload = purchaseData.toEventParams(),
                    priority = Priority.HIGHEST,
                )
            )
            ShowResult.Canceled
        } else {
            logger.debug("handlePurchaseState - failed - productId = $productId")
            val billingError = billingResponseCodeToString(responseCode)
            val attrs = purchaseData.toEventParams() + mapOf(
                "reason" to billingError,
                "detailed_reason" to (debugMessage ?: ""),
            )
            sendEvent(
                AnalyticEventMeta(
                    name = "purchase_failed",
                    payload = attrs,
                    priority = Priority.HIGHEST,
                )
            )
            // The failure result carries the same reason string as the event, and an empty message
            // when the debug message is null.
            ShowResult.Failed(billingError, debugMessage ?: "")
        }
    }

    /**
     * Reports a failed or canceled update for a single product id, using the code and message of
     * the billing result.
     */
    private fun handleBillingError(result: BillingResult, productId: String, productType: ProductCategory?): ShowResult {
        return handlePurchaseError(
            responseCode = result.responseCode,
            debugMessage = result.debugMessage,
            productId = productId,
            productType = productType,
        )
    }

    /**
     * Gives the analytics name for a purchase state; any value outside the three known states is
     * "unknown".
     */
    private fun purchaseStateName(state: Int): String = when (state) {
        Purchase.PurchaseState.UNSPECIFIED_STATE -> "unspecified_state"
        Purchase.PurchaseState.PURCHASED -> "purchased"
        Purchase.PurchaseState.PENDING -> "pending"
        else -> "unknown"
    }

    private fun sendEvent(event: AnalyticEventMeta) {
        // invoke returns Unit, which is never null, so a set listener replaces analytics rather
        // than adding to it.
        eventListener?.invoke(event) ?: analytics.showWithOptions(event)
    }
}

/**
 * Passed to sendPurchaseEvent and turned into the event name by TypeNameMapper.nameOf.
 */
private const val PURCHASE_STATUS_COMPLETED     = 1
private const val PURCHASE_STATUS_NOT_COMPLETED = 2
