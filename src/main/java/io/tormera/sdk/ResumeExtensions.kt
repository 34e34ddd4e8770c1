/*
 * Resumes a continuation only if it is not already completed, ignoring the exception a racing
 * resume throws.
 */
package io.tormera.sdk

import kotlinx.coroutines.CancellableContinuation
import kotlin.coroutines.resume

fun <T> CancellableContinuation<T>.resumeSafely(value: T) {
    try {
        if (!isCompleted) resume(value)
    } catch (_: IllegalStateException) {
        /* Ignore a resume after completion */
    }
}
