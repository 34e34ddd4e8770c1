/*
 * Shows a fullscreen ad: the ad player sits at the bottom of a Box, with an HTML overlay or native
 * content drawn over it. A remembered PlaybackRenderer decides which of the two is shown. If the
 * overlay fails, it reports the reason to analytics and switches the ad to native rendering. Taps
 * only open the fullscreen call to action while the renderer is hidden. On the end screen a tap
 * must land in the centre region; otherwise it must land in the bottom-right quadrant.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.platform.testTag

@Composable
internal fun AdActivityContent(
    activity: Activity,
    viewModel: AdPlaybackViewModel,
    fullscreenUIManager: CutoutLayout,
    htmlOverlayUrl: String?
) {
    val scope = rememberCoroutineScope()
    // remember keeps one renderer, and its fallback callback, across recompositions, so the
    // fallback analytics event is not tied to each redraw.
    val renderer = remember {
        PlaybackRenderer(
            initiallyVisible = htmlOverlayUrl != null,
            scope = scope,
            logger = TaggedLogger(ClassNameResolver.resolve(PlaybackRenderer::class.java)),
            timeoutMillis = 2000L
        ) { reason, detailedReason ->
            val event = AnalyticEventMeta(
                "html_overlay_fallback",
                mapOf(
                    "reason" to reason.label,
                    "detailed_reason" to detailedReason
                )
            )
            AnalyticsEvent.EventSender.send(viewModel.communication.repository.handler, event, viewModel.communication.ad)

            // the HTML overlay could not be used, so the ad is rendered natively
            viewModel.communication.ad.renderType = Overlay.NATIVE
        }
    }

    val rendererVisible by renderer.visible

    Box(
        modifier = Modifier
            .testTag("adFullscreenArea_AdActivity")
            .onPointerPosition { type, offset, size ->
                val isVisible = !renderer.visible.value
                val currentArea = viewModel.screenState.value
                val areaCorrect = isInsideTapArea(
                    offset = offset,
                    width = size.width.toFloat(),
                    height = size.height.toFloat(),
                    area = if (currentArea == ScreenState.ENDSCREEN) TapArea.FULL_SCREEN else TapArea.BOTTOM_RIGHT
                )

                if (isVisible && areaCorrect) {
                    viewModel.showFullscreenCta(activity, type)
                }
            }
    ) {
        // The player is composed first, so whichever content follows is drawn above it.
        viewModel.adPlayer.buildComposable(viewModel.isBusy())()

        when {
            // Once the renderer turns invisible, even with a URL present, the branch falls through
            // to native content.
            htmlOverlayUrl != null && rendererVisible -> {
                HtmlOverlayView.renderHtmlOverlay(activity, viewModel, renderer, htmlOverlayUrl)
            }

            else -> {
                renderContent(activity, viewModel, fullscreenUIManager)
            }
        }
    }

    // The reward dialog is allowed only while the overlay renderer is hidden.
    showRewardDialog(activity, viewModel, !rendererVisible)
}

internal fun isInsideTapArea(
    offset: Offset,
    width: Float,
    height: Float,
    area: TapArea?
) =
    when (area) {
        TapArea.BOTTOM_RIGHT -> {
            val xMatch = offset.x >= width / 2
            val yMatch = offset.y >= height / 2
            xMatch && yMatch
        }

        TapArea.FULL_SCREEN -> {
            // With width 1000 and height 2000, a tap counts only for x in 250..750 and y in
            // 500..1500, edges included.
            val centerX = offset.x in (width / 4)..(width * 3 / 4)
            val centerY = offset.y in (height / 4)..(height * 3 / 4)

            centerX && centerY
        }

        null -> false
    }
