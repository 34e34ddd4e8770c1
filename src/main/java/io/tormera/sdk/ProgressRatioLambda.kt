/*
 * Each call returns playback progress divided by the shortest duration, capped at 1.
 */
package io.tormera.sdk

internal class ProgressRatioLambda(private val state: AdPlaybackViewModel) : () -> Float {
    override fun invoke(): Float {
        val progress = state.playbackProgress.value
        val duration = state.shortestDuration.value
        return (progress / duration).coerceAtMost(1f)
    }
}
