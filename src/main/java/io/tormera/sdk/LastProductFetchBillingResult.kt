/*
 * Gson-mapped billing result holding an integer code and optional message.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class LastProductFetchBillingResult(
    @SerializedName("code")
    val code: Int,
    @SerializedName("message")
    val message: String?
)
