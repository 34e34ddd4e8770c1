/*
 * Gson-mapped bid fields from a server payload. The setters are private, so outside code cannot
 * set them, and any field absent from the JSON stays null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class Bid {

    @SerializedName("bid_cpi")
    var cpi: Double? = null
        private set

    @SerializedName("bid_cpm")
    var cpm: Int? = null
        private set

    @SerializedName("platform")
    var platform: String? = null
        private set

    override fun toString(): String {
        return "AuctionDTO(bidCpi=$cpi, bidCpm=$cpm, platform=$platform)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Bid) return false
        // Casting to Any? makes the boxed Doubles compare with equals instead of IEEE ==, so NaN
        // matches NaN and 0.0 differs from -0.0, consistent with hashCode.
        if ((cpi as Any?) != other.cpi) return false
        if (cpm != other.cpm) return false
        if (platform != other.platform) return false
        return true
    }

    override fun hashCode(): Int {
        var result = cpi?.hashCode() ?: 0
        result = 31 * result + (cpm?.hashCode() ?: 0)
        result = 31 * result + (platform?.hashCode() ?: 0)
        return result
    }
}
