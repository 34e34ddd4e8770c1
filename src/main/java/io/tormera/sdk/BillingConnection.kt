/*
 * Wraps the billing client's callback API in suspend calls. connect waits until setup finishes or
 * the service disconnects, and queryPurchases waits for the async result. Purchase updates are
 * launched on the IO dispatcher into the purchase manager. The client and querier are assigned
 * from outside; while they are null, connect reports failure and the queries fail. runAction is
 * connect with its block as the state callback.
 */
package io.tormera.sdk

import android.content.Context
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryPurchasesParams
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * The connection to the billing client: connects it, answers its queries as suspend calls, and hands
 * the client's purchase updates and disconnects to the purchase manager.
 */
class BillingConnection internal constructor(
    val context: Context,
    billingLifecycle: BreathMonitor,
    private val purchaseHandler: InAppPurchaseManager,
    private val analytics: AnalyticsHandler,
    val logger: TaggedLogger,
) : PurchasesUpdatedListener {
    val breathMonitor = billingLifecycle
    val dispatcher = Dispatchers.IO

    @Volatile
    var billingClient: BillingClient? = null

    var billingDataSource: BillingQuerier? = null

    var breathSubscription: ObserverRegistry.Subscription? = null

    /** The purchase updates being handed on. */
    var connectionHandle: Job? = null

    /** Set when the SDK is released: no more actions run. */
    val stopped = AtomicBoolean(false)

    /**
     * Connects the client unless it is ready, then tells onStateChanged how the connection stands.
     */
    suspend fun connect(onStateChanged: suspend (BillingConnectionState) -> Unit): BillingConnectionState {
        // With no client there is nothing to connect, so failure is returned without calling
        // onStateChanged.
        val client = billingClient ?: return BillingConnectionState(ConnectionStatus.ON_CONNECTION_FAILED)
        // A ready client skips startConnection. Otherwise the coroutine waits for the listener's
        // first callback.
        val state = if (client.isReady) BillingConnectionState(ConnectionStatus.ON_CONNECTED) else suspendCancellableCoroutine { continuation ->
            client.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    logger.d("onBillingSetupFinished - $result")
                    // Any response code other than OK counts as a failed connection.
                    val status = if (result.responseCode == BillingClient.BillingResponseCode.OK) ConnectionStatus.ON_CONNECTED else ConnectionStatus.ON_CONNECTION_FAILED
                    continuation.resumeSafely(BillingConnectionState(status))
                }

                override fun onBillingServiceDisconnected() {
                    logger.d("onBillingServiceDisconnected")
                    // A disconnect resumes a waiting connect as failed, and the purchase manager
                    // is told of it as well.
                    continuation.resumeSafely(BillingConnectionState(ConnectionStatus.ON_CONNECTION_FAILED))
                    purchaseHandler.onBillingDisconnected()
                }
            })
        }
        // The state callback runs in the caller's coroutine once the connection is settled, before
        // the state is returned.
        onStateChanged(state)
        return state
    }

    suspend fun runAction(block: suspend BillingConnectionState.() -> Unit) {
        connect(block)
    }

    override fun onPurchasesUpdated(result: BillingResult, purchases: List<Purchase>?) {
        // Each update is handed on in a new coroutine, so the client's callback returns at once.
        // connectionHandle keeps only the latest job, and a null purchase list is passed as empty.
        connectionHandle = CoroutineScope(dispatcher).launch { purchaseHandler.onPurchasesUpdated(result, purchases.orEmpty()) }
    }

    /**
     * History queries go through billingDataSource; without one they throw BillingException.
     */
    suspend fun queryPurchaseHistory(type: ProductCategory): BillingResponse<PurchaseHistoryRecord> =
        billingDataSource?.queryPurchaseHistory(type) ?: throw BillingException("Client not initialized")

    suspend fun queryPurchases(type: ProductCategory): BillingResponse<Purchase> = suspendCancellableCoroutine { continuation ->
        val client = billingClient
        if (client == null) {
            // With no client, the query fails at once instead of waiting for a callback.
            continuation.failNotInitialized()
            return@suspendCancellableCoroutine
        }
        // The category becomes the billing library's product type string for the query.
        val params = QueryPurchasesParams.newBuilder().setProductType(type.toBillingTypeString()).build()
        client.queryPurchasesAsync(params) { result, purchases -> continuation.resumeSafely(BillingResponse(result, purchases)) }
    }
}

/** How the billing connection stands after a connect. */
class BillingConnectionState(val status: ConnectionStatus)

/**
 * Lets the billing side tell its listener that the billing service disconnected.
 */
internal interface BillingConnectionListener {
    fun onBillingDisconnected()
}
