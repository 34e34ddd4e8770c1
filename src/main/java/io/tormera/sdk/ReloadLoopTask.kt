/*
 * Suspending task that just calls reload on its BillingHost.
 */
package io.tormera.sdk

internal class ReloadLoopTask(private val owner: BillingHost) {
    suspend fun run() {
        owner.reload()
    }
}
