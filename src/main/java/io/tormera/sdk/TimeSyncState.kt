package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The last server time sync: the server's time, the boot-relative time it was taken at, the last
 * boot-relative time seen and the offset carried over reboots.
 */
data class TimeSyncState(
    @SerializedName("server_timestamp") val serverTimestamp: Long,
    @SerializedName("synced_since_boot") val syncedSinceBoot: Long,
    @SerializedName("since_boot_millis") val sinceBootMillis: Long,
    @SerializedName("offset_millis") val offsetMillis: Long,
)

/**
 * The server-timestamp endpoint's answer.
 */
internal class ServerTime(@SerializedName("timestamp") val timestamp: Long)
