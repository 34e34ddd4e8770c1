package io.tormera.sdk

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Suspends until the acknowledge callback resumes it; cancelling the caller cancels the wait.
 */
internal suspend fun Advertising.acknowledgePurchase(purchaseToken: String): BillingResult =
    suspendCancellableCoroutine { continuation ->
        val params = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()
        // A local copy keeps the null check and the call on the same client.
        val client = client
        if (client == null) {
            notifyUnavailable(continuation)
            return@suspendCancellableCoroutine
        }
        client.acknowledgePurchase(
            params,
            AcknowledgeCallback(continuation),
        )
    }
