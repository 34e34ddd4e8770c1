/*
 * Adds the monitor as an observer of its owner's lifecycle.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

public class MonitorStartJob(
    private val monitor: AppStateMonitor,
) {
    public fun run() {
        // getAndSet flips the flag atomically, so only the first call adds the observer.
        if (!monitor.observerPending.getAndSet(true)) {
            monitor.lifecycleOwner.lifecycle.addObserver(monitor)
        }
    }
}
