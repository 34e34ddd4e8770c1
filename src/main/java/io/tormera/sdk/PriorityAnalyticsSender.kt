/*
 * Shared base for the priority analytics channels. It fixes the endpoint, sends each request
 * through a retrying helper, and accepts every batch, so subclasses only set the priority.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

/** Base for priority analytics senders that always accept events. */
internal abstract class PriorityAnalyticsSender(
    apiKey: String,
    repository: AnalyticsHandlerProvider,
    ioDispatcher: CoroutineDispatcher,
    private val httpClient: HttpClient,
    private val logger: Logger,
) : BaseEventTracker(apiKey, repository, logger, ioDispatcher) {
    override val endpointUrl: String = ServerUrl.of("https://api.prod.analytics-vendor.example/api/v1/analytics/priority/")

    @Throws(ApiException::class)
    override suspend fun sendRequest(request: HttpRequest): String {
        // Each attempt sends the request and reads the whole response body as a string.
        // retryWithBackoff decides when to try again.
        return retryWithBackoff(httpClient, logger, 3, 1000L, 32000L) {
            httpClient.sendRequest(request).body.string()
        }
    }

    /**
     * Returning true means no batch is held back, whatever its contents.
     */
    override fun shouldSendEvents(events: List<AnalyticsEvent>): Boolean = true
}
