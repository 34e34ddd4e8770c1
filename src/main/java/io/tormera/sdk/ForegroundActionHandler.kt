/*
 * Callback for BreathState updates: each update that shows the app in the foreground with a
 * connected network launches a new coroutine on the owner's dispatcher, which runs the action.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ForegroundActionHandler(
    private val owner: BillingConnection,
    private val action: suspend BillingConnectionState.() -> Unit,
) : (BreathState) -> Unit {
    override fun invoke(it: BreathState) {
        if (it.app.type == AppStateMonitor.State.Visibility.FOREGROUND && it.network.connected) {
            CoroutineScope(owner.dispatcher).launch {
                ForegroundActionCoroutine(owner, action).execute()
            }
        }
    }
}
