package io.tormera.sdk

/**
 * The server-time clock (ServerTimeSync): sync fetches the server's time, serverTime
 * turns a boot-relative time into a trusted timestamp (null until synced).
 */
interface MonotonicClock {
    suspend fun sync()

    suspend fun serverTime(timestampMillis: Long?): Long?
}
