/*
 * Gson-mapped manifest envelope with an expiry date, the manifest and a nullable ads-applied flag;
 * expiry and manifest also accept keys "a" and "b".
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

import java.util.Date

internal data class ManifestConfig(
    @SerializedName(alternate = ["a"], value = "expire_at") private val expireAt: Date,
    @SerializedName(alternate = ["b"], value = "manifest") val manifest: Manifest,
    @SerializedName("ads_applied") val adsApplied: Boolean?
)
