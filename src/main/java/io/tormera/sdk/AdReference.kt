/*
 * Holds an ad id and its product category, read by Gson from "id" and "type", and prints both as
 * JSON-like text.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

open class AdReference(
    @SerializedName("id") val id: String,
    @SerializedName("type") val type: ProductCategory
) {

    override fun toString(): String {
        return StringBuilder("{\"id\":\"").append(id).append("\",\"type\":\"").append(type).append("\"}").toString()
    }
}
