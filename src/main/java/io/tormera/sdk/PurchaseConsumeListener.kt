/*
 * Bridges the billing library's consume callback into a suspended coroutine, resuming it with the
 * billing result and purchase token paired in a ConsumeResult.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeResponseListener
import kotlinx.coroutines.CancellableContinuation

internal class PurchaseConsumeListener(
    private val continuation: CancellableContinuation<ConsumeResult<String>>,
) : ConsumeResponseListener {

    override fun onConsumeResponse(result: BillingResult, token: String) {
        continuation.resumeSafely(ConsumeResult(result, token))
    }

}
