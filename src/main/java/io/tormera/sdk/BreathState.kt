/*
 * Bundles a trigger source with a network state and an app state in one value.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor

data class BreathState(val trigger: TrafficSource, val network: NetworkMonitor.NetworkState, val app: AppStateMonitor.State) {
    override fun toString(): String {
        return "BreathState(trigger=$trigger, network=$network, app=$app)"
    }
}
