/*
 * Injectable clock giving milliseconds since boot, counting time spent asleep.
 */
package io.tormera.sdk

import android.os.SystemClock

/** Returns [SystemClock.elapsedRealtime]. */
internal object ElapsedRealtime : () -> Long {
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
