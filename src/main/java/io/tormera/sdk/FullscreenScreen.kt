/*
 * Lays out the fullscreen ad inside a Box with three parts. The header comes first and the main
 * content second, and the content's actions are opened through the view model using the activity.
 * An info button comes last, and its click pauses the ad and marks playback as ending.
 */
package io.tormera.sdk

import android.app.Activity
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composable

@Composable
internal fun BoxScope.renderContent(
    activity: Activity,
    viewModel: AdPlaybackViewModel,
    fullscreenUIManager: CutoutLayout
) {
    ScreenHeader(activity, viewModel, fullscreenUIManager)
    FullscreenContent(
        activity,
        viewModel,
        fullscreenUIManager,
        { action ->
            viewModel.open(activity, action)
        }
    )
    showInfoButton(
        fullscreenUIManager,
        {
            viewModel.logger.d("Try close ad")
            viewModel.pauseAd()
            viewModel.isEnding.value = true
        }
    )
}
