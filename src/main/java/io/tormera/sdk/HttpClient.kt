package io.tormera.sdk

/**
 * Sends HTTP requests (HttpApiClient); a failure is thrown as ApiException.
 */
interface HttpClient {
    @Throws(ApiException::class)
    suspend fun sendRequest(httpRequest: HttpRequest): HttpResponse
}
