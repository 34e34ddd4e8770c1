/*
 * Draws a full-screen dimming layer and an HTML WebView overlay for ad playback, and keeps the
 * overlay in sync with the view model. The product icon is PNG-encoded into a data URL once per
 * bitmap. A derived PlaybackState snapshot combines that URL with the screen, product, timing,
 * mute and flag values from the view model and with the safe area the WebView reports back. The
 * snapshot is pushed to the controller only when it differs from what the controller last
 * rendered.
 */
package io.tormera.sdk

import android.app.Activity
import android.util.Base64
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.platform.testTag
import kotlin.math.roundToInt

internal object HtmlOverlayView {
    @Composable
    fun renderHtmlOverlay(
        activity: Activity,
        viewModel: AdPlaybackViewModel,
        controller: PlaybackRenderer,
        html: String,
    ) {
        // Fades between 0 and 0.75 over 400 ms whenever the screen switches to or from the end
        // screen; the Box below is emitted first, so it sits beneath the WebView.
        val overlayAlpha = animateFloatAsState(
            targetValue = if (viewModel.screenState.value == ScreenState.ENDSCREEN) 0.75f else 0f,
            animationSpec = tween(durationMillis = 400),
        )

        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colors.background.copy(alpha = overlayAlpha.value)),
        )

        val productMeta = viewModel.getProductMeta().value
        // Product icon encoded as a PNG data URL for the HTML overlay
        val productIconDataUrl = remember(productMeta.bitmap) {
            // Falls back to an empty string when there is no bitmap, when compression returns
            // false, or when encoding throws.
            val bitmap = productMeta.bitmap?.asAndroidBitmap() ?: return@remember ""
            try {
                val out = java.io.ByteArrayOutputStream()
                if (bitmap.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out)) {
                    "data:image/png;base64," + Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
                } else {
                    ""
                }
            } catch (_: Exception) {
                ""
            }
        }

        // Stays ZERO until the WebView reports a safe area through onSafeAreaChange.
        val showcaseSafeArea = remember { mutableStateOf(PlaybackRenderer.SafeArea.ZERO) }

        // Rebuilt when the icon URL or safe area changes; view-model states read inside
        // derivedStateOf trigger recomputation on their own.
        val playbackState = remember(
            productIconDataUrl,
            showcaseSafeArea.value,
        ) {
            derivedStateOf {
                val currentScreen = if (viewModel.screenState.value == ScreenState.ENDSCREEN)
                    PlaybackRenderer.ScreenType.ENDSCREEN else PlaybackRenderer.ScreenType.PLAYER
                val productPrice = viewModel.getProductMeta().value.product.priceLabel()
                val productName = viewModel.getProductMeta().value.product.toOverlayProduct()
                val isNoAdsPurchased = viewModel.isSkipEnabled.value
                val isOkToClose = viewModel.isAutoCloseReady.value
                val isPlayerDisabled = viewModel.isBusy()
                val isLaterPending = viewModel.isLaterPending.value
                val safeArea = showcaseSafeArea.value
                val isOverlayVisible = viewModel.isOverlayVisible.value
                val isMuted = viewModel.isMuted.value
                val currentTimeMs = viewModel.currentTime.value
                val durationMs = viewModel.duration.value
                val countdownSeconds: Float? = if (viewModel.skipOffered)
                    viewModel.skipDelayMillis.toFloat() else null
                // Flags are gated by screen: the skip flag and mute state only on PLAYER, the
                // close flag only on ENDSCREEN. Times are in seconds: 3740 of 10000 ms gives
                // elapsed 3.74/0.5 = 7.48, truncated to 7, times 0.5 = 3.5, and a duration of
                // 10000/10 = 1000, divided by 100 = 10.0. The countdown is the skip delay clamped
                // to the duration and rounded to hundredths the same way, and is null unless skip
                // is offered.
                PlaybackRenderer.PlaybackState(
                    currentScreen,
                    productIconDataUrl,
                    productPrice,
                    isNoAdsPurchased && currentScreen == PlaybackRenderer.ScreenType.PLAYER,
                    isOkToClose && currentScreen == PlaybackRenderer.ScreenType.ENDSCREEN,
                    isPlayerDisabled,
                    isLaterPending,
                    safeArea,
                    isOverlayVisible,
                    if (currentScreen == PlaybackRenderer.ScreenType.PLAYER) isMuted else null,
                    // Elapsed seconds, truncated to half-second steps
                    if (durationMs > 0) {
                        (currentTimeMs.coerceIn(0f, durationMs) / 1000 / 0.5f).toInt() * 0.5f
                    } else null,
                    if (durationMs > 0) {
                        (durationMs / 10).roundToInt() / 100f
                    } else null,
                    if (currentScreen == PlaybackRenderer.ScreenType.PLAYER
                        && durationMs > 0 && countdownSeconds != null) {
                        (countdownSeconds.coerceIn(0f, durationMs) / 10).roundToInt() / 100f
                    } else null,
                    productName,
                )
            }
        }
        // Restarts on each new snapshot; the equality check avoids calling renderState for a state
        // the controller already holds, and the state is stored before renderState runs.
        LaunchedEffect(playbackState.value) {
            val newState = playbackState.value
            if (newState != controller.renderedState) {
                controller.renderedState = newState
                controller.renderState()
            }
        }

        // The safe-area callback is remembered so the same lambda instance is passed across
        // recompositions.
        WebViewOverlay(
            controller = controller,
            overlayHtml = html,
            modifier = Modifier.fillMaxSize().testTag("htmlOverlay_AdActivity"),
            onSafeAreaChange = remember(showcaseSafeArea) {
                { safeArea: PlaybackRenderer.SafeArea -> showcaseSafeArea.value = safeArea }
            },
            listener = { WebViewBridge(it, viewModel, activity) },
        )
    }
}
