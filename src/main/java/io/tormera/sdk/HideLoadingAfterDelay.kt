/*
 * After one second, clears the owner's ending flag and then pauses its playback.
 */
package io.tormera.sdk

import kotlinx.coroutines.delay

internal class HideLoadingAfterDelay(
    private val owner: AdPlaybackViewModel
) {
    suspend fun hide() {
        delay(1000L)
        owner.isEnding.value = false
        owner.pausePlayback()
    }
}
