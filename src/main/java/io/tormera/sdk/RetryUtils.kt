/*
 * Retries a suspend block that yields null on failure, doubling the wait each time up to a cap. It
 * also decodes Base64 text to UTF-8, returning null on any error.
 */
package io.tormera.sdk

import android.util.Base64

import kotlinx.coroutines.delay

// Класс RetryUtils для обработки повторных попыток
object RetryUtils {
    suspend fun <T> retryWithExponentialBackoff(
        logger: Logger,
        times: Int,
        initialDelay: Long,
        maxDelay: Long,
        block: suspend () -> T?
    ): T? {
        var currentDelay = initialDelay
        repeat(times) { attempt ->
            logger.d("retryWithExponentialBackoff - retry $attempt")
            block()?.let { return it }
            // No delay follows the last attempt. For example, times=3, initialDelay=100 and
            // maxDelay=150 wait 100 ms and then 150 ms.
            if (attempt == times - 1) return null
            delay(currentDelay)
            currentDelay = (currentDelay * 2).coerceAtMost(maxDelay)
        }
        // This line is reached only when times is zero or negative.
        return null
    }

    fun decodeBase64(base64String: String): String? {
        return try {
            val decodedBytes = Base64.decode(base64String, Base64.DEFAULT)
            String(decodedBytes, charset("UTF-8"))
        } catch (e: Exception) {
            null
        }
    }
}
