/*
 * Tracks the app moving between foreground and background by observing a LifecycleOwner, and hands
 * each change to MonitorBase's dispatch as a State with a visibility and a reason. The first
 * ON_START is only recorded; later starts and every stop are dispatched only while observerPending
 * is true. A reason set in lastReason before leaving goes into the following start's state and is
 * then reset to OTHER. stopObserving clears the flag and removes the observer on the main
 * dispatcher.
 */
package io.tormera.sdk.internal.monitor

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import io.tormera.sdk.MonitorBase
import io.tormera.sdk.Logger
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class AppStateMonitor(
    private val logger: Logger,
    val mainDispatcher: CoroutineDispatcher,
    val lifecycleOwner: LifecycleOwner
) : MonitorBase<AppStateMonitor.State>(logger), LifecycleEventObserver {

    data class State(
        val type: Visibility,
        val reason: Reason
    ) {
        enum class Visibility { FOREGROUND, BACKGROUND; val value: String = name.lowercase() }
        enum class Reason { WEB_SHOP, OTHER; val value: String = name.lowercase() }
    }

    private var wasStarted = false
    /**
     * getAndSet lets only one stopObserving call go on to remove the observer, even when it is
     * called twice.
     */
    val observerPending = AtomicBoolean(false)
    /** Why the app is being left: the web shop's opener sets WEB_SHOP, so the return is seen as one. */
    var lastReason: State.Reason = State.Reason.OTHER
    var state: State = State(State.Visibility.FOREGROUND, lastReason)
        private set

    init {
        // Each new monitor replaces the one stored in the companion.
        instance = this
    }

    companion object {
        /** The monitor of the app's process (the one made last). */
        lateinit var instance: AppStateMonitor
    }

    override fun stopObserving() {
        // Runs on the main dispatcher because androidx Lifecycle requires observers to be removed
        // on the main thread.
        CoroutineScope(mainDispatcher).launch {
            if (observerPending.getAndSet(false).not()) {
                return@launch
            }
            // Cleared so the first start after observing again is once more only recorded.
            wasStarted = false
            lifecycleOwner.lifecycle.removeObserver(this@AppStateMonitor)
        }
    }

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        when (event) {
            Lifecycle.Event.ON_START -> {
                // Copied before the reset, so this return carries the reason set while the app was
                // away.
                val _lastReason = lastReason
                lastReason = State.Reason.OTHER
                state = State(
                    type = State.Visibility.FOREGROUND,
                    reason = _lastReason
                )

                if (!wasStarted) {
                    // Ignore initial app start
                    wasStarted = true
                } else if (observerPending.get()) {
                    dispatch(state)
                }
            }

            Lifecycle.Event.ON_STOP -> {
                if (observerPending.get()) {
                    // lastReason is not reset here, so the matching ON_START still sees the same
                    // reason.
                    state = State(
                        type = State.Visibility.BACKGROUND,
                        reason = lastReason
                    )
                    dispatch(state)
                }
            }

            else -> {
                // Not relevant for our scenario
            }
        }
    }
}
