/*
 * Consumes one purchase token through the host's billing client, suspending until
 * PurchaseConsumeListener resumes the coroutine, then returns the ConsumeResult's value. When the
 * host has no billing client yet, it fails at once as not initialized and never calls
 * consumeAsync.
 */
package io.tormera.sdk

import com.android.billingclient.api.ConsumeParams
import kotlinx.coroutines.suspendCancellableCoroutine

internal class PurchaseConsumer(
    private val owner: BillingHost,
    private val purchaseToken: String
) {

    suspend fun consume() = suspendCancellableCoroutine<ConsumeResult<String>> { continuation ->
        val params = ConsumeParams.newBuilder()
            .setPurchaseToken(purchaseToken)
            .build()

        val listener = PurchaseConsumeListener(continuation)

        val client = owner.billingConnection.billingClient
        if (client == null) {
            continuation.failNotInitialized()
            return@suspendCancellableCoroutine
        }
        client.consumeAsync(params, listener)
    }.value
}
