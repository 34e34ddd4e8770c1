/*
 * Keeps a NetworkMonitor's current network and state in step with connectivity callbacks. A
 * capability change records the new network and state, and losing the tracked network resets the
 * monitor to disconnected. A state is pushed to stateChannel with non-suspending trySend only when
 * the connected flag flips.
 */
package io.tormera.sdk

import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities

internal class NetworkStateCallback(private val monitor: NetworkMonitor) : ConnectivityManager.NetworkCallback() {
    override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
        super.onCapabilitiesChanged(network, networkCapabilities)

        val networkState = monitor.toNetworkState(networkCapabilities)

        // A repeat callback for the same network with an unchanged state is dropped before
        // logging.
        if (network == monitor.currentNetwork && networkState == monitor.currentState()) {
            return
        }
        monitor.logger.d("onCapabilitiesChanged - state = $networkState")

        // The old state is read before being overwritten so the connected flag can be compared.
        val previousState = monitor.currentState()
        monitor.currentNetwork = network
        monitor.state = networkState

        // Changes that leave connected as it was update the monitor but are not sent.
        if (previousState.connected != networkState.connected) {
            monitor.stateChannel.trySend(networkState)
        }
    }

    override fun onLost(network: Network) {
        super.onLost(network)

        val currentNetwork = monitor.currentNetwork
        // Losing some other network is ignored. When no network is tracked, the monitor is still
        // reset to disconnected.
        if (currentNetwork != null && currentNetwork != network) {
            monitor.logger.d("ignoring onLost")
            return
        }

        monitor.logger.d("onLost")
        val networkState = NetworkMonitor.NetworkState(null, false)
        val previousState = monitor.currentState()
        monitor.currentNetwork = null
        monitor.state = networkState

        if (previousState.connected != networkState.connected) {
            monitor.stateChannel.trySend(networkState)
        }
    }
}
