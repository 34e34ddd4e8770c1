/*
 * Forwards a seek-to-last-frame failure to the ad view as a media player error.
 */
package io.tormera.sdk

import kotlinx.coroutines.CoroutineScope

internal class SeekErrorReporter(
    private val owner: VideoPlayer,
    private val error: Exception
) : suspend (CoroutineScope) -> Unit? {
    override suspend fun invoke(scope: CoroutineScope): Unit? {
        // Evaluates to null when no ad view is attached; a null exception message appears as the
        // text "null".
        return owner.adView?.showError(
            ShowError(
                ShowError.Type.MEDIA_PLAYER_ERROR,
                "SeekToLastFrame error: " + error.message
            )
        )
    }
}
