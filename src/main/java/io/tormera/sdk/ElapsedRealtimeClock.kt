package io.tormera.sdk

import android.os.SystemClock

/** Monotonic clock based on [SystemClock.elapsedRealtime]. */
internal object ElapsedRealtimeClock : () -> Long {
    /**
     * Milliseconds since boot, counting deep sleep. Wall-clock changes do not affect it.
     */
    override fun invoke(): Long = SystemClock.elapsedRealtime()
}
