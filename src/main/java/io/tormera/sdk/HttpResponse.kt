/*
 * Pairs an HTTP status code with its OkHttp response body.
 */
package io.tormera.sdk

import okhttp3.ResponseBody

public data class HttpResponse(
    public val code: Int,
    public val body: ResponseBody,
)
