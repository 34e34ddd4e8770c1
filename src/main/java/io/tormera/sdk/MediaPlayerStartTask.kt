package io.tormera.sdk

import kotlinx.coroutines.withContext

internal class MediaPlayerStartTask(private val owner: VideoPlayer) {
    suspend fun run() {
        if (owner.isReleased) return

        owner.logger.d("Start task starting")
        // hasStarted is set before start(), so a repeat run is rejected even if start() threw; a
        // throw ends the task after the error is shown.
        if (owner.hasStarted) {
            owner.logger.d("Start task rejected, already started")
            return
        }
        owner.hasStarted = true
        owner.isStartRequested = true
        try {
            // A missing player is only logged; finishStart and onStart still run afterwards.
            owner.player?.start() ?: run {
                owner.logger.e("Start task rejected, MediaPlayer is not ready")
            }
        } catch (e: Exception) {
            owner.logger.e("Start task exception")

            withContext(owner.dispatcher) {
                owner.adView?.showError(
                    ShowError(
                        ShowError.Type.MEDIA_PLAYER_ERROR,
                        "Start error: ${e.message}",
                    ),
                )
            }
            return
        }
        owner.finishStart()
        // View callbacks are posted on owner.dispatcher, never on the caller's context.
        withContext(owner.dispatcher) {
            owner.adView?.onStart()
        }
    }
}
