/*
 * Gson-mapped string lists keyed high, medium, low and ignore; a key missing from the JSON leaves
 * its list null.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

internal data class EventsPriorityDTO(
    @SerializedName("high")
    val high: List<String>?,
    @SerializedName("medium")
    val medium: List<String>?,
    @SerializedName("low")
    val low: List<String>?,
    @SerializedName("ignore")
    val ignore: List<String>?,
)
