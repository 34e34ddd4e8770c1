/*
 * Wraps one refresh of the config cache from its connection.
 */
package io.tormera.sdk

internal class EventSendJob(
    private val pipeline: BillingConfigCache,
    private val advertising: BillingConnection
) {
    suspend fun run() {
        pipeline.refresh(advertising)
    }
}
