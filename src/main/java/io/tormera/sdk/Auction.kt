/*
 * Value type whose equality covers all three fields, with a hash built from the same fields so
 * equal instances hash alike.
 */
package io.tormera.sdk

/**
 * Auction data stored with an ad.
 */
internal class Auction(
    @JvmField val cpi: Double,

    @JvmField val cpm: Int,

    @JvmField val platform: String,
) {
    override fun toString(): String {
        return "StorableAdAuction(bidCpi=$cpi, bidCpm=$cpm, platform=$platform)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Auction) return false
        // cpi is compared with compareTo rather than ==, so two NaN values count as equal and 0.0
        // differs from -0.0, matching Double.hashCode below.
        if (cpi.compareTo(other.cpi) != 0) return false
        if (cpm != other.cpm) return false
        if (platform != other.platform) return false
        return true
    }

    override fun hashCode(): Int {
        var result = cpi.hashCode()
        result = 31 * result + cpm.hashCode()
        result = 31 * result + platform.hashCode()
        return result
    }
}
