/*
 * Reads the active network's capabilities into a NetworkState and keeps the latest one in state,
 * which currentState returns without a new system query. States sent to stateChannel are handed to
 * the registry's observers one at a time, in the order they were sent, by a coroutine started at
 * construction. Stopping unregisters any network callback that has been stored.
 */
package io.tormera.sdk

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/**
 * Follows the device's default network (NetworkStateCallback, registered by BreathMonitor.start)
 * and tells its observers when the connection comes or goes.
 */
class NetworkMonitor(
    context: Context,
    val logger: Logger,
) : MonitorBase<NetworkMonitor.NetworkState>(logger) {

    enum class NetworkType(val value: String) { WIFI("wifi"), CELLULAR("cellular"), ETHERNET("ethernet"), OTHER("other") }

    /**
     * isValidated defaults to connected, but toNetworkState sets it separately, so a network can
     * have internet but not yet be validated; isOnline, isConnected and status all follow
     * connected only.
     */
    data class NetworkState(val networkType: NetworkType?, val connected: Boolean, val isValidated: Boolean = connected) {
        val isOnline: Boolean get() = connected
        val isConnected: Boolean get() = connected
        val status: io.tormera.sdk.NetworkState get() = if (connected) io.tormera.sdk.NetworkState.ONLINE else io.tormera.sdk.NetworkState.OFFLINE
    }

    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    var networkCallback: ConnectivityManager.NetworkCallback? = null
    var currentNetwork: Network? = null
    var state: NetworkState = readState()
    /**
     * Unlimited capacity means senders never suspend or drop a state; the init loop drains it.
     */
    val stateChannel = Channel<NetworkState>(Channel.UNLIMITED)

    init {
        CoroutineScope(Dispatchers.Default).launch { for (changed in stateChannel) dispatch(changed) }
    }

    fun currentState(): NetworkState = state

    fun readState(): NetworkState {
        // With no active network or no capabilities the type is null and the state is offline;
        // ManifestSyncScheduler skips fetches when the type is null.
        val capabilities = connectivityManager.getNetworkCapabilities(connectivityManager.activeNetwork)
            ?: return NetworkState(null, false)
        return toNetworkState(capabilities)
    }

    fun toNetworkState(capabilities: NetworkCapabilities): NetworkState {
        // Checked in this order, so a network with both Wi-Fi and cellular transports reports
        // WIFI.
        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> NetworkType.WIFI
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> NetworkType.CELLULAR
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> NetworkType.ETHERNET
            else -> NetworkType.OTHER
        }
        return NetworkState(
            type,
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET),
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED),
        )
    }

    override fun stop() {
        // Clearing the field makes a second stop do nothing.
        networkCallback?.let { connectivityManager.unregisterNetworkCallback(it) }
        networkCallback = null
    }
}

/**
 * The kind of network under the name other users give it.
 */
typealias NetworkType = NetworkMonitor.NetworkType
