/*
 * Runs block up to retries times and retries only on ApiException, doubling the delay up to
 * maxDelay and rethrowing the last failure.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

@Throws(ApiException::class)
suspend fun <T> retryWithBackoff(
    client: HttpClient,
    logger: Logger,
    retries: Int,
    initialDelay: Long,
    maxDelay: Long,
    block: suspend (HttpClient) -> T
): T {
    var currentDelay = initialDelay
    repeat(retries) { attempt ->
        try {
            return block(client)
        } catch (ex: ApiException) {
            if (attempt != retries - 1) {
                delay(currentDelay)
                // Example: with initialDelay 500 and maxDelay 1500, the waits are 500, then 1000,
                // then 1500.
                currentDelay = (currentDelay * 2).coerceAtMost(maxDelay)
            } else {
                throw ex
            }
        }
    }
    error("Unreachable code: retries exhausted without success.")
}
