/*
 * Wraps Compose AnimatedVisibility in two reusable helpers: a vertical slide driven by a
 * MutableTransitionState and a fade driven by a plain Boolean, each timed by a tween of the given
 * duration.
 */
package io.tormera.sdk

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

object VisibilityAnimations {
    /**
     * Slides content up from one full height below on enter and down by its height on exit, taking
     * 400 ms by default, and the transition state lets callers start hidden and observe
     * completion.
     */
    @Composable
    fun verticalSlideVisibility(
        modifier: Modifier = Modifier,
        visible: MutableTransitionState<Boolean>,
        durationMillis: Int = 400,
        content: @Composable AnimatedVisibilityScope.() -> Unit
    ) {
        AnimatedVisibility(
            visibleState = visible,
            modifier = modifier,
            enter = slideInVertically(
                animationSpec = tween(durationMillis),
                initialOffsetY = slideInOffset
            ),
            exit = slideOutVertically(
                animationSpec = tween(durationMillis),
                targetOffsetY = slideOutOffset
            )
        ) {
            content()
        }
    }

    /**
     * Fades content in or out whenever visible changes, taking 200 ms by default, and keeps it
     * composed until the fade-out ends.
     */
    @Composable
    fun fadeVisibility(
        modifier: Modifier = Modifier,
        visible: Boolean,
        durationMillis: Int = 200,
        content: @Composable AnimatedVisibilityScope.() -> Unit
    ) {
        AnimatedVisibility(
            visible = visible,
            modifier = modifier,
            enter = fadeIn(tween(durationMillis)),
            exit = fadeOut(tween(durationMillis))
        ) {
            content()
        }
    }
}
