/*
 * Forwards each app-state change to the view model's onAppStateChanged in a new coroutine scope on
 * its mainDispatcher.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StateChangeHandler(
    val owner: AdPlaybackViewModel,
) : Function1<BreathState, Unit> {

    override fun invoke(state: BreathState) {
        CoroutineScope(owner.mainDispatcher).launch {
            owner.onAppStateChanged(state)
        }
    }
}
