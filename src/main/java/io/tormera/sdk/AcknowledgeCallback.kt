/*
 * Hands the billing library's acknowledge-purchase result to a suspended coroutine by resuming its
 * continuation with the BillingResult it receives.
 */
package io.tormera.sdk

import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation

internal class AcknowledgeCallback(
    private val continuation: CancellableContinuation<BillingResult>
) : AcknowledgePurchaseResponseListener {

    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        continuation.resumeSafely(billingResult)
    }
}
