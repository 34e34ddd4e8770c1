/*
 * Sends a show_failed analytics event for a ShowError through the shared event sender. The reason
 * is the error type's beautified name, detailed_reason is the message, and the segment state is
 * null.
 */
package io.tormera.sdk

internal class ShowFailedReporter(
    private val tracker: AnalyticsEvent,
    private val error: ShowError
) {
    fun report() =
        AnalyticsEvent.EventSender.send(
            tracker,
            meta = AnalyticEventMeta(
                "show_failed",
                mapOf(
                    "reason" to error.type.nameBeautified,
                    "detailed_reason" to error.message,
                    "segment_control_state" to null
                ) + emptyMap<String, Any>()
            )
        )
}
