/*
 * Adds the monitor as an observer of its owner's lifecycle.
 */
package io.tormera.sdk

import androidx.lifecycle.Lifecycle
import io.tormera.sdk.internal.monitor.AppStateMonitor

public class MonitorStartJob(
    private val monitor: AppStateMonitor,
) {
    public fun run() {
        // getAndSet flips the flag atomically, so only the first call adds the observer.
        if (!monitor.observerPending.getAndSet(true)) {
            val lo: Lifecycle = monitor.lifecycleOwner.lifecycle
            lo.addObserver(monitor)
        }
    }
}
