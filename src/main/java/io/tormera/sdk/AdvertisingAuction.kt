package io.tormera.sdk

/** Outcome of an advertising auction. */
data class AdvertisingAuction(
    val bidCpi: Double,
    val bidCpm: Int,
    val platform: String,
)
