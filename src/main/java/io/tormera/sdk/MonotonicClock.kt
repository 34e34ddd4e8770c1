package io.tormera.sdk

/**
 * The server-time clock (ServerTimeSync): awaitTick fetches the server's time, computeRemaining
 * turns a boot-relative time into a trusted timestamp (null until synced).
 */
interface CountdownTimer {
    suspend fun awaitTick()

    suspend fun computeRemaining(remaining: Long?): Long?
}

/**
 * The same clock under the name its users give it.
 */
typealias MonotonicClock = CountdownTimer
