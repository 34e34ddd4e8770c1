/*
 * Waits 2^attempt seconds, capped at 64, then runs the block through runAction; for example,
 * attempt 3 waits 8000 ms.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

import kotlin.math.min
import kotlin.math.pow

class RetryWithBackoff(
    private val attempt: Int,
    private val advertising: BillingConnection,
    private val block: suspend BillingConnectionState.() -> Unit
) {
    suspend fun execute() {
        val delayTime = min(2.0f.pow(attempt), 64.0f).toLong() * 1000
        delay(delayTime)
        advertising.runAction(block)
    }
}
