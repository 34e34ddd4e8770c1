/*
 * Gson model of an offer's details: its token, base plan and offer ids, and pricing phases, with
 * value equality over all four fields.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

class Offer(

    @SerializedName("offerToken")
    val offerToken: String?,

    @SerializedName("basePlanId")
    private val basePlanId: String?,

    @SerializedName("offerId")
    private val offerId: String?,

    @SerializedName("pricingPhases")
    val pricingPhases: List<ProductPhase>,
) {
    override fun toString(): String {
        return "InAppPurchaseOfferDetails(offerToken=$offerToken, basePlanId=$basePlanId, offerId=$offerId, pricingPhases=$pricingPhases)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is Offer) return false
        if (offerToken != other.offerToken) return false
        if (basePlanId != other.basePlanId) return false
        if (offerId != other.offerId) return false
        if (pricingPhases != other.pricingPhases) return false
        return true
    }

    /**
     * Null strings hash to 0, and pricingPhases uses the list's element-wise hash, so equal offers
     * give equal hashes.
     */
    override fun hashCode(): Int {
        var result = offerToken?.hashCode() ?: 0
        result = 31 * result + (basePlanId?.hashCode() ?: 0)
        result = 31 * result + (offerId?.hashCode() ?: 0)
        result = 31 * result + pricingPhases.hashCode()
        return result
    }
}
