package io.tormera.sdk

import java.net.URL

/**
 * A request for HttpClient: a GET, or a POST with a JSON body.
 */
sealed class HttpRequest(val url: URL, val headers: Map<String, String>) {
    class GetRequest(url: URL, headers: Map<String, String>) : HttpRequest(url, headers)

    class PostRequest(url: URL, headers: Map<String, String>, val body: String) : HttpRequest(url, headers)
}
