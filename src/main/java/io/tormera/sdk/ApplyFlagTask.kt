/*
 * Sets playbackEnabled first so onAppStateChanged, fed the monitor's current state, sees the new
 * value.
 */
package io.tormera.sdk

internal class ApplyFlagTask(
    private val owner: AdPlaybackViewModel,
    private val enabled: Boolean,
) {
    suspend fun run() {
        owner.playbackEnabled = enabled
        val state = owner.communication.monitor.currentState
        owner.onAppStateChanged(state)
    }
}
