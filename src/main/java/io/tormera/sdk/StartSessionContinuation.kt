/*
 * Marks the owner as started, clearing the paused and stopped flags, then launches playback on the
 * owner's dispatcher. start returns without waiting for playback.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class StartSessionContinuation(private val owner: VideoPlayer) {
    suspend fun start() {
        owner.isPaused = false
        owner.isStopped = false
        owner.isStarted = true

        // The flags are set before the launch so that playback already sees the started state.
        CoroutineScope(owner.dispatcher()).launch {
            owner.startPlayback()
        }
    }
}
