/*
 * Drives a pressed visual state on an interaction source: emit a press, hold 100 ms, run release,
 * then emit the matching Release.
 */
package io.tormera.sdk

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.geometry.Offset
import kotlinx.coroutines.delay

internal suspend fun pressFeedback(
    interactionSource: MutableInteractionSource,
    release: () -> Unit
) {
    val press = PressInteraction.Press(Offset.Zero)

    // Press
    interactionSource.emit(press)

    // Hold feedback
    delay(100)

    // Run action
    release()

    // Release
    interactionSource.emit(PressInteraction.Release(press))
}
