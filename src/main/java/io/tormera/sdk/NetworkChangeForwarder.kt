/*
 * Forwards network monitor state updates to an observer, passing only each state's status.
 */
package io.tormera.sdk

internal class NetworkChangeForwarder(private val observer: NetworkObserver) : (NetworkMonitor.NetworkState) -> Unit {
    override fun invoke(it: NetworkMonitor.NetworkState) {
        observer.onNetworkChange(it.status)
    }
}
