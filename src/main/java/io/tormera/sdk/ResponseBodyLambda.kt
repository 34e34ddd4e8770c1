/*
 * Executes the stored request with the sender's HTTP client and returns the body as text. The
 * networkClient argument is ignored.
 */
package io.tormera.sdk

internal class ResponseBodyLambda(
    private val client: PriorityAnalyticsSender,
    private val request: HttpRequest
) {
    @Suppress("UNUSED_PARAMETER")
    suspend operator fun invoke(networkClient: NetworkClient): String {
        return client.httpClient.execute(request).body.string()
    }
}
