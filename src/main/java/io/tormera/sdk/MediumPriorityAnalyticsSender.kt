/*
 * Fixes the shared priority sender to the MEDIUM queue and reorders the constructor arguments into
 * the base class's parameter order.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineDispatcher

/** Medium-priority analytics channel. */
internal class MediumPriorityAnalyticsSender(
    apiKey: String,
    repository: AnalyticsHandlerProvider,
    httpClient: HttpClient,
    logger: Logger,
    ioDispatcher: CoroutineDispatcher,
) : PriorityAnalyticsSender(apiKey, repository, ioDispatcher, httpClient, logger) {
    override val priority: Priority = Priority.MEDIUM
}
