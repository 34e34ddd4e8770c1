/*
 * A time source as a function returning milliseconds since boot, including deep sleep and
 * unaffected by wall-clock changes.
 */
package io.tormera.sdk

import android.os.SystemClock

internal object DefaultTimeSource : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
