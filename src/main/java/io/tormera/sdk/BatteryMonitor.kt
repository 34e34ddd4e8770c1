/*
 * Registers a receiver for the battery-changed broadcast on start and turns each intent into a
 * BatteryState, published through a volatile field for readers on any thread. stop unregisters it,
 * and a later start registers a new one.
 */
package io.tormera.sdk

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager

/**
 * Follows the battery's level and charging state while started.
 */
class BatteryMonitor(private val context: Context) {
    data class BatteryState(val percentage: Int, val charging: Boolean)

    @Volatile
    var batteryState: BatteryState? = null
        private set

    private var receiver: BroadcastReceiver? = null

    fun start() {
        // While a receiver is registered, a second start does nothing, so it is never registered
        // twice.
        if (receiver != null) return
        val batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) = update(intent)
        }
        receiver = batteryReceiver
        // This broadcast is sticky, so registering returns its current intent and the state is
        // filled at once rather than at the next change.
        context.registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))?.let { update(it) }
    }

    fun stop() {
        receiver?.let { context.unregisterReceiver(it) }
        receiver = null
    }

    private fun update(intent: Intent) {
        val level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Missing extras (-1) or a zero scale keep the last state and avoid dividing by zero.
        if (level < 0 || scale <= 0) return
        val status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        // Integer percentage: level 37 of scale 50 gives 74. A full battery counts as charging.
        batteryState = BatteryState(
            level * 100 / scale,
            status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL,
        )
    }
}
