/*
 * Holds owned product entries read from the Gson field "entries", defaulting to an empty list.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class OwnedGameProducts(
    @SerializedName("entries")
    val entries: List<OwnedGameProduct> = emptyList()
) {
    override fun toString(): String {
        return "OwnedGameProducts(entries=$entries)"
    }
}
