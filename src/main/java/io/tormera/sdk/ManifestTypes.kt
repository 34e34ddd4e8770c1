package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * An ad's media files in the manifest, in three qualities.
 */
internal class OfferAssets(
    @SerializedName("high") val advertisingPrimary: String?,
    @SerializedName("mid") val advertisingSecondary: String?,
    @SerializedName("low") val advertisingFallback: String?,
)

/**
 * An ad's price and how it is played; a missing definition means the manifest-wide one.
 */
internal class Pricing(
    @SerializedName("cpi") val cpi: Double,
    @SerializedName("definition") val definition: PricingOptions?,
)

/**
 * How an ad is played: skipping, locking, close button and sound.
 */
internal class PricingOptions(
    @SerializedName("skippable") val skippable: Boolean?,
    @SerializedName("skip_countdown") val skipCountdown: Int?,
    @SerializedName("skip_delay") val skipDelay: Int?,
    @SerializedName("locked") val locked: Boolean?,
    @SerializedName("close_button") val closeButton: Boolean?,
    @SerializedName("mute") val mute: Boolean?,
)

/**
 * How many low-priority events may wait, and for how long, before they are uploaded.
 */
internal data class RateLimitConfig(
    @SerializedName("window_minutes") val windowMinutes: Long,
    @SerializedName("max_count") val maxCount: Int,
)

/**
 * The rate limit of the manifest last applied (ManifestCache), read by EventTracker.
 */
internal class RateLimitHolder {
    /** One limit for all holders: the one the last applied manifest carried. */
    val reference: java.util.concurrent.atomic.AtomicReference<RateLimitConfig?> get() = shared

    fun get(): RateLimitConfig? = reference.get()

    private companion object {
        val shared = java.util.concurrent.atomic.AtomicReference<RateLimitConfig?>()
    }
}
