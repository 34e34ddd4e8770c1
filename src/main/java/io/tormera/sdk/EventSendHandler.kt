/*
 * Wraps one analytics event as a Context callback that passes it to the event component's handler.
 */
package io.tormera.sdk

import android.content.Context

internal class EventSendHandler(private val event: AnalyticEventMeta) : (Context) -> Unit {
    override fun invoke(it: Context) {
        ComponentProvider.eventComponent(it).getHandler().showWithOptions(event)
    }
}
