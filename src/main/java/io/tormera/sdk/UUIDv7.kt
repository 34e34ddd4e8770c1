package io.tormera.sdk

import java.security.SecureRandom
import java.util.UUID

/**
 * Time-ordered UUIDs (version 7): 48 bits of Unix milliseconds, then random bits.
 */
object UUIDv7 {
    private val random = SecureRandom()

    fun generate(): UUID {
        val bytes = ByteArray(16).also { random.nextBytes(it) }
        val millis = System.currentTimeMillis()
        for (i in 0 until 6) {
            bytes[i] = (millis shr (40 - 8 * i)).toByte()
        }
        bytes[6] = ((bytes[6].toInt() and 0x0f) or 0x70).toByte()
        bytes[8] = ((bytes[8].toInt() and 0x3f) or 0x80).toByte()
        var most = 0L
        var least = 0L
        for (i in 0 until 8) most = (most shl 8) or (bytes[i].toLong() and 0xff)
        for (i in 8 until 16) least = (least shl 8) or (bytes[i].toLong() and 0xff)
        return UUID(most, least)
    }
}
