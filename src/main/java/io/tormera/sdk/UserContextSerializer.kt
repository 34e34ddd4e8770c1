/*
 * Converts cached user attributes to a Gson JSON tree, kept in cachedJson.
 */
package io.tormera.sdk

import com.google.gson.Gson
import com.google.gson.JsonElement

internal class UserContextSerializer(
    private val userContextCache: UserContextCache,
    private val gson: Gson,
) {
    @Volatile
    var cachedJson: JsonElement = buildJson()

    fun buildJson(): JsonElement {
        val userContext = userContextCache.get()
        // Without a context, this serializes an empty map, giving an empty JSON object.
        val attrs = userContext?.userAttributes ?: emptyMap()

        return gson.toJsonTree(attrs)
    }
}
