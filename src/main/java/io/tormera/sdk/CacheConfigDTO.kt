/*
 * Holds cache settings that Gson reads from JSON. Gson fills each field through its
 * @SerializedName key, and any key that is missing stays null. Only maxAds can be read outside the
 * class. The other five fields are private and appear only in equals, hashCode and toString, which
 * all walk the six fields in declaration order.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal class CacheConfigDTO {
    @SerializedName("max_ads")
    var maxAds: Int? = null
        private set

    @SerializedName("max_size")
    private var maxSize: Int? = null

    @SerializedName("delay_session_start")
    private var delaySessionStart: Int? = null

    /**
     * For the three Boolean? fields, null and false are different values, so equals treats a
     * missing key and an explicit false as unequal.
     */
    @SerializedName("force_fill")
    private var forceFill: Boolean? = null

    @SerializedName("force_refresh")
    private var forceRefresh: Boolean? = null

    @SerializedName("cellular_enabled")
    private var cellularEnabled: Boolean? = null

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CacheConfigDTO) return false

        if (maxAds != other.maxAds) return false
        if (maxSize != other.maxSize) return false
        if (delaySessionStart != other.delaySessionStart) return false
        if (forceFill != other.forceFill) return false
        if (forceRefresh != other.forceRefresh) return false
        if (cellularEnabled != other.cellularEnabled) return false

        return true
    }

    /**
     * Null counts as 0. With only maxAds = 5 set, the result is 5 * 31^5 = 143,145,755, and larger
     * inputs wrap in Int arithmetic.
     */
    override fun hashCode(): Int {
        var result = maxAds?.hashCode() ?: 0
        result = 31 * result + (maxSize?.hashCode() ?: 0)
        result = 31 * result + (delaySessionStart?.hashCode() ?: 0)
        result = 31 * result + (forceFill?.hashCode() ?: 0)
        result = 31 * result + (forceRefresh?.hashCode() ?: 0)
        result = 31 * result + (cellularEnabled?.hashCode() ?: 0)
        return result
    }

    override fun toString(): String {
        return "CacheConfigDTO(maxAds=$maxAds, maxSize=$maxSize, delaySessionStart=$delaySessionStart, forceFill=$forceFill, forceRefresh=$forceRefresh, cellularEnabled=$cellularEnabled)"
    }
}
