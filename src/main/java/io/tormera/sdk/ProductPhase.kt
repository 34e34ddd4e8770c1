/*
 * Describes one pricing phase, mapped by Gson, with value equality over all six fields. hashCode
 * mixes the same fields and counts nulls as zero, so equal phases hash alike.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

class ProductPhase(
    @SerializedName("price") val price: String,
    @SerializedName("priceMicros") val priceMicros: Long,
    @SerializedName("currencyCode") val currencyCode: String,
    @SerializedName("recurrenceMode") val recurrenceMode: RecurrenceType?,
    @SerializedName("billingCycleCount") val billingCycleCount: Int?,
    @SerializedName("billingPeriod") val billingPeriod: String?
) {

    /**
     * Two phases are equal only when all six fields match, where a null field matches only null.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is ProductPhase) return false

        if (price != other.price) return false
        if (priceMicros != other.priceMicros) return false
        if (currencyCode != other.currencyCode) return false
        if (recurrenceMode != other.recurrenceMode) return false
        if (billingCycleCount != other.billingCycleCount) return false
        if (billingPeriod != other.billingPeriod) return false

        return true
    }

    override fun hashCode(): Int {
        // Each step computes result = 31 * result + nextHash in wrapping Int arithmetic, so a null
        // field still shifts the earlier fields' contribution by 31.
        var result = price.hashCode()
        // Long.hashCode folds the upper and lower 32 bits together with xor.
        result = 31 * result + priceMicros.hashCode()
        result = 31 * result + currencyCode.hashCode()
        result = 31 * result + (recurrenceMode?.hashCode() ?: 0)
        result = 31 * result + (billingCycleCount?.hashCode() ?: 0)
        result = 31 * result + (billingPeriod?.hashCode() ?: 0)
        return result
    }

    /**
     * Lists every field in declaration order; null fields print as "null".
     */
    override fun toString(): String {
        return "InAppPurchaseOfferPricingPhase(" +
                "price=" + price +
                ", priceMicros=" + priceMicros +
                ", currencyCode=" + currencyCode +
                ", recurranceMode=" + recurrenceMode +
                ", billingCycleCount=" + billingCycleCount +
                ", billingPeriod=" + billingPeriod +
                ")"
    }
}
