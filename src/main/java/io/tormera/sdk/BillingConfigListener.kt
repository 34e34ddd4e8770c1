/*
 * Turns the callback from a billing config query into a coroutine result. The listener holds the
 * waiting continuation and resumes it with the billing result and the config, which may be null.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.BillingResult
import kotlinx.coroutines.CancellableContinuation

internal class BillingConfigListener(continuation: CancellableContinuation<ConsumeResult<BillingConfig?>>) :
    BillingConfigResponseListener {
    val continuation: CancellableContinuation<ConsumeResult<BillingConfig?>> = continuation
    override fun onBillingConfigResponse(result: BillingResult, config: BillingConfig?) {
        // The result code and the config are passed on together, so the caller sees the config
        // alongside the code that came with it.
        continuation.resumeSafely(ConsumeResult(result, config))
    }
}
