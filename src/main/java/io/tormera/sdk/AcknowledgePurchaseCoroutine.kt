/*
 * Wraps the billing client's callback-based purchase acknowledgement in a suspending call. The
 * continuation is handed to AcknowledgeCallback, and if no client exists it is failed instead.
 */
package io.tormera.sdk

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun BillingConnection.acknowledgePurchase(purchaseToken: String): BillingResult =
    suspendCancellableCoroutine { continuation ->
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // Read into a local so the null check and the call below see the same client.
        val client = billingClient
        if (client == null) {
            continuation.failNotInitialized()
            // Returning here keeps the acknowledge call from running after the continuation was
            // failed.
            return@suspendCancellableCoroutine
        }
        client.acknowledgePurchase(
            params,
            AcknowledgeCallback(continuation),
        )
    }
