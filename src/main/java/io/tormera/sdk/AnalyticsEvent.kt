package io.tormera.sdk

/**
 * A stored analytics event as the uploaders read it: its timestamp in ISO 8601 and its payload as
 * JSON text.
 */
data class AnalyticsEvent(
    val id: String,
    val name: String,
    val timestamp: String,
    val payload: String,
    val sessionId: String,
    val cookieId: String,
    val priority: Priority,
) {
    /**
     * Sends an ad's event through the analytics handler, which stores it.
     */
    object EventSender {
        fun send(handler: AnalyticsHandler, event: AnalyticEventMeta, ad: TormeraAdBase) = handler.show(event, ad)
    }
}
