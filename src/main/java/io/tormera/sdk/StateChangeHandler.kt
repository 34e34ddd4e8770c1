package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class StateChangeHandler(
    val owner: AdPlaybackViewModel,
) : Function1<MonitoredState, Unit> {

    /**
     * Each state change runs on the owner's main dispatcher in a new scope that nothing cancels.
     */
    override fun invoke(state: MonitoredState) {
        CoroutineScope(owner.mainDispatcher).launch {
            state.CoroutineStateChangeHandler(owner)
        }
    }
}
