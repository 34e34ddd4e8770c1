/*
 * Uploads stored analytics events. saveItems passes a batch to track, which first checks the
 * subclass's shouldTrack gate, keeps only the events whose priority equals getSession(), and posts
 * them to getEndpoint() through sendRequest. A chunk's ids are removed from the repository handler
 * only after its request returns without throwing. Subclasses supply the endpoint, the priority,
 * the gate and the transport, while buildRequest turns each chunk into one JSON request.
 */
package io.tormera.sdk

import com.google.gson.annotations.SerializedName
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext

abstract class BaseEventTracker(
    protected val apiKey: String,
    protected val repository: AnalyticsHandlerProvider,
    private val logger: Logger,
    private val ioDispatcher: CoroutineDispatcher
) : StorableSaver {

    abstract val endpointUrl: String
    abstract val priority: Priority
    abstract fun shouldSendEvents(events: List<AnalyticsEvent>): Boolean

    @Throws(ApiException::class)
    abstract suspend fun sendRequest(request: HttpRequest): String

    override suspend fun saveItems(list: List<AnalyticsEvent>) {
        track(list)
    }

    private suspend fun track(list: List<AnalyticsEvent>) {
        // If the gate rejects the batch, nothing is sent and no events are removed.
        if (!shouldSendEvents(list)) {
            return
        }

        // Example: 450 matching events become chunks of 200, 200 and 50; if no event matches, no
        // request is made.
        val items: List<AnalyticsEvent> = list.filter { it.priority == priority }

        try {
            withContext(ioDispatcher) {
                // events are sent in chunks of 200, all chunks in parallel
                items.chunked(200).map { chunks ->
                    async(ioDispatcher) {
                        try {
                            val ids = chunks.map { it.id }

                            val request = buildRequest(this@BaseEventTracker, chunks)

                            sendRequest(request)

                            // This runs only after sendRequest succeeds, so the events cannot be
                            // deleted before the upload has gone through.
                            repository.getHandler().removeByIds(ids)
                        } catch (ex: Exception) {
                            // a failed chunk is left in the repository
                        }
                    }
                }.awaitAll()
            }
        } catch (e: Exception) {
            // Failures that escape the per-chunk handlers are logged here and not rethrown to the
            // caller of saveItems.
            logger.error { "track - exception = ${e.message}" }
        }
    }

    class WireEvent(
        @SerializedName("id") private val id: String,
        @SerializedName("event_type") private val eventType: String,
        @SerializedName("timestamp") private val timestamp: String,
        @SerializedName("session_id") private val sessionId: String,
        @SerializedName("cookie_id") private val cookieId: String,
        @SerializedName("payload") private val payload: Any
    )

    companion object {
        @JvmStatic
        private fun buildRequest(tracker: BaseEventTracker, list: List<AnalyticsEvent>): HttpRequest {
            // Each stored payload string is parsed by Gson into a generic value, so the body
            // carries structured data rather than the stored text; event types are lowercased.
            val events = list.map { event ->
                WireEvent(
                    id = event.id,
                    eventType = event.name.lowercase(),
                    timestamp = event.timestamp,
                    sessionId = event.sessionId,
                    cookieId = event.cookieId,
                    payload = ComponentProvider.gson.fromJson(event.payload, Any::class.java)
                )
            }
            // The API key travels in a header named apiKey, and the query params stay empty.
            val headers = mapOf(
                "Content-Type" to "application/json",
                "Accept" to "application/json",
                "apiKey" to tracker.apiKey
            )

            tracker.logger.debug {
                "prepareRequest - endpoint = ${tracker.endpointUrl}"
            }

            return ApiRequest(
                url = tracker.endpointUrl,
                parameters = emptyMap(),
                headers = headers,
                body = events
            ).toHttpRequest()
        }
    }
}
