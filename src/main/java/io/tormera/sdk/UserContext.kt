/*
 * Holds user attributes, which Gson serializes under user_attributes and which start empty.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName

data class UserContext(@SerializedName("user_attributes") val userAttributes: MutableMap<String, Any> = mutableMapOf())
