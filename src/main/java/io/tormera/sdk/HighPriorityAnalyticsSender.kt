/*
 * Sends analytics through PriorityAnalyticsSender with its behaviour unchanged, only tagging
 * requests with the HIGHEST priority.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

internal class HighPriorityAnalyticsSender(
    apiKey: String,
    repository: AnalyticsHandlerProvider,
    httpClient: HttpClient,
    logger: Logger,
    ioDispatcher: CoroutineDispatcher,
) : PriorityAnalyticsSender(apiKey, repository, ioDispatcher, httpClient, logger) {
    override val priority = Priority.HIGHEST
}
