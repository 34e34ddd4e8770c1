/*
 * Gson record of one mediated ad revenue entry, using snake_case JSON names. All fields are
 * private and only the timestamp is exposed.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class MediationRevenue(
    @SerializedName("ad_type") private val adType: String,
    @SerializedName("identifier") private val identifier: String,
    @SerializedName("revenue") private val revenue: Double,
    @SerializedName("currency_code") private val currencyCode: String?,
    @SerializedName("timestamp") private val timestamp: Long
) {
    fun getTimestamp(): Long {
        return timestamp
    }
}
