/*
 * Describes one API call as a URL, query parameters, headers and an optional body, and converts it
 * into either a GET or a JSON POST. Query parameters are merged into the URL through buildUrl only
 * when there are any.
 */
package io.tormera.sdk

import android.net.Uri
import java.net.MalformedURLException
import java.net.URL

internal class ApiRequest(val url: String, val parameters: Map<String, String>,
                          val headers: Map<String, String>, val body: Any?) {

    constructor(url: String, parameters: Map<String, String> = mapOf(),
                headers: Map<String, String> = mapOf()) : this(url, parameters, headers, null)

    fun toHttpRequest(): HttpRequest {
        try {
            val url = URL(if (parameters.isNotEmpty()) buildUrl() else url)

            // A non-null body gives a POST whose body is serialized to JSON by the shared Gson,
            // and a null body gives a GET.
            body?.let {
                val bodyString = ComponentProvider.gson.toJson(it)
                return HttpRequest.PostRequest(url, headers, bodyString)
            } ?: return HttpRequest.GetRequest(url, headers)
        } catch (e: UnsupportedOperationException) {
            // An UnsupportedOperationException raised while building the request surfaces to
            // callers as a MalformedURLException.
            throw MalformedURLException("Unsupported: ${e.message}")
        }
    }

    fun buildUrl(): String {
        val parsedUrl = Uri.parse(url)
        // Clearing the query and re-adding it lets new parameters replace old ones. For example,
        // "a?x=1&y=2" with {y=3} becomes "a?x=1&y=3". Old keys come first, and only the first
        // value of a repeated old key is kept.
        val urlBuilder = parsedUrl.buildUpon().clearQuery()

        // Existing query parameters are kept unless the new parameters replace them
        val oldParameters = parsedUrl.queryParameterNames
            ?.filter { key -> !parameters.containsKey(key) }
            ?.associateWith { key -> parsedUrl.getQueryParameter(key) }

        for (parameter in oldParameters.orEmpty() + parameters) {
            urlBuilder.appendQueryParameter(parameter.key, parameter.value)
        }

        return urlBuilder.build().toString()
    }
}
