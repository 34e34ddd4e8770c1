/*
 * Holds one request until run passes it to the processor.
 */
package io.tormera.sdk

internal class RequestProcessingJob(
    private val processor: PurchaseProcessor,
    private val request: NetworkType
) {
    suspend fun run() {
        processor.process(request)
    }
}
