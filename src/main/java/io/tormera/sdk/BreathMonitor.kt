/*
 * Merges network and app-state changes into one BreathState stream for its subscribers. Each
 * callback registered in init rebuilds currentState, tagging it with the source that changed and
 * reading the other monitor's current value. It then sends an analytics event with the time since
 * the previous change of that kind, and finally dispatches the new state. start registers the
 * network callback at most once, launches app-state monitoring and starts the battery monitor.
 * stop shuts all three down.
 */
package io.tormera.sdk

import android.os.SystemClock

import io.tormera.sdk.internal.monitor.AppStateMonitor

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class BreathMonitor(
    private val initializeTime: Long,
    private val batteryMonitor: BatteryMonitor,
    private val networkMonitor: NetworkMonitor,
    private val appStateMonitor: AppStateMonitor,
    private val analytics: AnalyticsHandler,
    private val logger: Logger
) : MonitorBase<BreathState>(logger) {

    /**
     * The first state is tagged APP and built from the monitors' values at construction.
     */
    var currentState: BreathState =
        BreathState(
            TrafficSource.APP,
            networkMonitor.currentState(),
            appStateMonitor.state
        )
        private set

    private var networkSubscription : ObserverRegistry.Subscription
    private var appStateSubscription : ObserverRegistry.Subscription
    /**
     * Both marks start at initializeTime, so the first event of each kind reports the time elapsed
     * since then. That figure is only meaningful if initializeTime comes from the
     * SystemClock.elapsedRealtime clock.
     */
    private var lastNetworkChangeTime: Long = initializeTime
    private var lastAppStateChangeTime : Long = initializeTime
    init {
        networkSubscription = networkMonitor.register {
            logger.i(breathTag, breathStatus,
                "${appStateMonitor.state} -- $it")
            currentState = BreathState(
                TrafficSource.NETWORK,
                network = it,
                app = appStateMonitor.state
                )
            // A null networkType is reported as "no_connection".
            var stateForEvent = it.networkType?.value ?: "no_connection"
            // This call also moves the network mark to now, so the next network event measures
            // from this one.
            val currentTime = timeSinceLastNetworkChange()
            analytics.showWithOptions(AnalyticEventMeta("network_state_changed",
                mapOf("state" to stateForEvent, "is_validated" to it.isValidated.toString(),"time_since_last_change" to currentTime.toString())))
            // Dispatch comes after currentState is replaced, so listeners that read currentState
            // see the new value.
            dispatch(currentState)
        }
        appStateSubscription = appStateMonitor.register {
            logger.i(breathTag, breathStatus,
                "${it} -- ${networkMonitor.currentState()}")
            currentState = BreathState(
                TrafficSource.APP,
                networkMonitor.currentState(),
                it
            )
            val currentTime = timeSinceLastAppChange()
            analytics.showWithOptions(AnalyticEventMeta("app_state_changed",
                mapOf("state" to it.type.value,"type" to it.reason.value , "time_since_last_change" to currentTime.toString())))
            dispatch(currentState)
        }
    }

    override fun start(){
        // networkCallback serves as the started flag, so a second start does not register another
        // callback. The state is read before registering so that callbacks update a fresh
        // snapshot.
        networkMonitor.apply {
            // Register the default network callback only once
            if (networkCallback == null) {
                state = readState()
                networkCallback = NetworkStateCallback(this)
                connectivityManager.registerDefaultNetworkCallback(networkCallback!!)
            }
        }
        // Runs MonitorStartJob in a new scope on the main dispatcher, so start returns without
        // waiting for it to finish.
        appStateMonitor.apply { CoroutineScope(mainDispatcher).launch { MonitorStartJob(this@apply).run() } }
        batteryMonitor.start()
    }
    override fun stop(){
        networkMonitor.stop()
        appStateMonitor.stopObserving()
        batteryMonitor.stop()
    }

    /**
     * Returns the milliseconds since the previous network change and moves the mark to now. For
     * example, with the mark at 1000 and now at 4500, it returns 3500 and the next call measures
     * from 4500.
     */
    private fun timeSinceLastNetworkChange(): Long {
        val currentTime = SystemClock.elapsedRealtime()
        val timeSinceLastChange = currentTime - lastNetworkChangeTime
        lastNetworkChangeTime = currentTime
        return timeSinceLastChange
    }
    private fun timeSinceLastAppChange(): Long {
        val currentTime = SystemClock.elapsedRealtime()
        val timeSinceLastChange = currentTime - lastAppStateChangeTime
        lastAppStateChangeTime = currentTime
        return timeSinceLastChange
    }

    /**
     * Compares only the constructor arguments; currentState, the subscriptions and the change
     * marks are ignored. hashCode uses the same fields, so the two stay consistent.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BreathMonitor) return false

        if (initializeTime != other.initializeTime) return false
        if (batteryMonitor != other.batteryMonitor) return false
        if (networkMonitor != other.networkMonitor) return false
        if (appStateMonitor != other.appStateMonitor) return false
        if (analytics != other.analytics) return false
        if (logger != other.logger) return false

        return true
    }

    override fun hashCode(): Int {
        var result = initializeTime.hashCode()
        result = 31 * result + batteryMonitor.hashCode()
        result = 31 * result + networkMonitor.hashCode()
        result = 31 * result + appStateMonitor.hashCode()
        result = 31 * result + analytics.hashCode()
        result = 31 * result + logger.hashCode()
        return result
    }

    override fun toString(): String {
        return "BreathMonitor(initializeTime=$initializeTime, batteryMonitor=$batteryMonitor, networkMonitor=$networkMonitor, appStateMonitor=$appStateMonitor, analytics=$analytics, logger=$logger)"
    }


    companion object {
        private val breathTag = "Breath"
        private val breathStatus = "Monitor"
    }
}
