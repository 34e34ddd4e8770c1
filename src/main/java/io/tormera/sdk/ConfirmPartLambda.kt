/*
 * Runs a billing call and turns its result into an error-or-nothing value: success becomes null,
 * and any other result is handed back to the caller.
 */
package io.tormera.sdk

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult

class ConfirmPartLambda(
    private val block: suspend () -> BillingResult,
    val owner: BillingHost
) : suspend () -> BillingResult? {
    override suspend fun invoke(): BillingResult? {
        val result = block()

        owner.logger.javaClass
        "confirmPart - responseCode = " + result.billingResultToString()

        // Returning null only for OK lets callers treat any non-null value as the failure to
        // report.
        return if (result.responseCode == BillingClient.BillingResponseCode.OK) null else result
    }
}
