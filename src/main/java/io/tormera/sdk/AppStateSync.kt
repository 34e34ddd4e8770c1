/*
 * Applies one BreathState event to the banner roller. App visibility changes pause or resume
 * rolling, and a network change in the foreground rechecks preconditions while rolling runs. Being
 * online in the foreground resets every banner button to idle. The three checks are independent,
 * so one event can trigger several of them.
 */
package io.tormera.sdk

import io.tormera.sdk.internal.monitor.AppStateMonitor.State.Visibility.BACKGROUND
import io.tormera.sdk.internal.monitor.AppStateMonitor.State.Visibility.FOREGROUND

internal class AppStateSync(
    private val event: BreathState,
    private val controller: BannerAdRoller,
) {
    fun run() {
        if (event.trigger == TrafficSource.APP) {
            when (event.app.type) {
                BACKGROUND -> { // Pause when the app goes to the background
                    controller.enabled = false

                    if (controller.running.get()) {
                        // ready records that backgrounding stopped an active roll, so returning to
                        // the foreground restarts only a roll that was running.
                        controller.ready = true
                        controller.stopRolling()
                    }
                }

                FOREGROUND -> { // Resume when the app comes to the foreground
                    controller.enabled = true

                    if (controller.isReady()) {
                        // ready is cleared before the preconditions check, so a failed check
                        // leaves no pending resume for the next foreground.
                        controller.ready = false
                        if (controller.arePreconditionsValid()) {
                            controller.startRolling()
                        }
                    }
                }

                else -> {}
            }
        }

        if (event.trigger == TrafficSource.NETWORK && event.app.type == FOREGROUND) {
            if (controller.running.get()) {
                controller.arePreconditionsValid()
            }
        }

        if (event.network.isOnline && event.app.type == FOREGROUND) {
            // Update all banner views to idle
            controller.banners.forEach { it.adView.updateButtonState(ButtonState.IDLE) }
        }
    }
}
