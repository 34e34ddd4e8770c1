/*
 * Packages a Compose DisposableEffect body as a class. Invoking it builds a WebViewPauseEffect
 * over the held WebViewHolder, whose dispose runs when the effect leaves composition.
 */
package io.tormera.sdk

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

/**
 * Effect body that returns a [WebViewPauseEffect] for [holder].
 */
internal class DisposableEffectLambda(
    private val holder: WebViewHolder
) : (DisposableEffectScope) -> DisposableEffectResult {
    override fun invoke(scope: DisposableEffectScope): DisposableEffectResult =
        WebViewPauseEffect(holder)
}
