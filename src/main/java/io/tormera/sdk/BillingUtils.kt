/*
 * Converts between SDK types and Google Play Billing constants. It maps product categories to
 * billing product types and response codes to a retry decision and lowercase labels. It also fails
 * a pending continuation when the billing client is not initialized.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.QueryPurchaseHistoryParams
import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resumeWithException

internal fun ProductCategory.toPurchaseHistoryParams(): QueryPurchaseHistoryParams =
    QueryPurchaseHistoryParams.newBuilder().setProductType(toBillingTypeString()).build()

internal fun ProductCategory.toBillingTypeString(): String {
    return when (this) {
        ProductCategory.CONSUMABLE -> BillingClient.ProductType.INAPP
        ProductCategory.AUTO_RENEWABLE -> BillingClient.ProductType.SUBS
    }
}

/**
 * Resumes with a BillingException only if the continuation has not completed. The catch absorbs
 * the IllegalStateException raised when another resume happens between the check and the call.
 */
internal fun <T> CancellableContinuation<in T>.failNotInitialized() {
    val exception = BillingException("Client not initialized")
    try {
        if (!isCompleted) resumeWithException(exception)
    } catch (e: IllegalStateException) {
        // the continuation may have been resumed in the meantime
    }
}

/**
 * Only transient failures count as retryable: generic error, service disconnected, service
 * unavailable and network error. OK, USER_CANCELED and every other code return false.
 */
fun isRetryable(status: Int): Boolean = listOf(
    BillingResponseCode.ERROR,
    BillingClient.BillingResponseCode.SERVICE_DISCONNECTED,
    BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE,
    BillingClient.BillingResponseCode.NETWORK_ERROR,
).any { it == status }

internal fun BillingResult.isRetryable(): Boolean = isRetryable(responseCode)

internal fun billingResponseCodeToString(code: Int): String {
    return when (code) {
        BillingClient.BillingResponseCode.OK -> "ok"
        BillingClient.BillingResponseCode.USER_CANCELED -> "user_canceled"
        BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE -> "service_unavailable"
        BillingClient.BillingResponseCode.BILLING_UNAVAILABLE -> "billing_unavailable"
        BillingClient.BillingResponseCode.ITEM_UNAVAILABLE -> "item_unavailable"
        BillingClient.BillingResponseCode.DEVELOPER_ERROR -> "developer_error"
        BillingResponseCode.ERROR -> "error"
        BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> "item_already_owned"
        BillingClient.BillingResponseCode.ITEM_NOT_OWNED -> "item_not_owned"
        BillingClient.BillingResponseCode.NETWORK_ERROR -> "network_error"
        BillingResponseCode.SERVICE_DISCONNECTED -> "service_disconnected"

        -38 -> "billing_not_ready"
        -37 -> "product_data_for_type_missing"
        -36 -> "feature_deprecated"
        -39 -> "unknown_billing_issue"

        BillingResponseCode.FEATURE_NOT_SUPPORTED -> "feature_not_supported"
        else -> "unknown"
    }
}

internal fun BillingResult.billingResultToString(): String {
    return billingResponseCodeToString(responseCode)
}
