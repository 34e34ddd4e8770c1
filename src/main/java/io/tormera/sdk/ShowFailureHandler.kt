/*
 * Turns a show coroutine exception into a ShowError and reports it as a "show_failed" analytics
 * event with the failure reason and extra flow parameters. It then calls the listener's
 * onShowFailed with no ad info on the main dispatcher.
 */
package io.tormera.sdk

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Notifies the show listener about a failure of the show coroutine
 * and sends a "show_failed" analytics event.
 */
internal class ShowFailureHandler(
    private val adType: AdType,
    private val context: Context,
    private val analyticsEvent: AnalyticsHandler,
    private val extraParams: AdFlowParams?,
    private val params: Map<String, Any>,
    private val listener: ShowListener
) : (Throwable) -> Unit {
    override fun invoke(e: Throwable) {
        val showError = e.toShowError()
        TormeraAds.logger.e("Internal error during $adType ad rendering")

        // A failure while reading capabilities must not stop the report, so segment_control_state
        // is sent as null in that case.
        val segmentControlState = try {
            TormeraAds.getCapabilities(context).segmentControlState
        } catch (e: Exception) {
            TormeraAds.logger.f("Unexpected exception during $adType ad rendering")
            null
        }
        // Keys from buildParams() are added after the literal, so on a clash they override reason,
        // detailed_reason or segment_control_state.
        val payload = mapOf(
            "reason" to showError.type.nameBeautified,
            "detailed_reason" to showError.message,
            "segment_control_state" to segmentControlState,
        ) + (extraParams?.buildParams() ?: emptyMap())
        analyticsEvent.showWithOptions(
            AnalyticEventMeta("show_failed", payload), adType = adType, extras = params
        )

        CoroutineScope(TormeraAds.dispatcherProvider.main).launch {
            listener.onShowFailed(null, showError)
        }
    }
}
