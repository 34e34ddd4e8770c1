/*
 * Receives playback UI events through PlaybackListener and forwards each one to the ad view model.
 * Calls that need the hosting Activity get it passed along, and script evaluation runs on the
 * wrapped WebView.
 */
package io.tormera.sdk

import android.app.Activity
import android.webkit.WebView

internal class WebViewBridge(
    private val webView: WebView,
    private val adHandler: AdPlaybackViewModel,
    private val activity: Activity
) : PlaybackRenderer.PlaybackListener {

    /**
     * Dismissing the offline dialog resumes playback.
     */
    override fun onDismissOffline() {
        adHandler.resumePlayback()
    }

    override fun onElementClicked(source: PlaybackRenderer.ElementType) {
        when (source) {
            // A button tap calls open, while a video tap shows the fullscreen call to action
            // instead; both pass AdAction.TAP.
            PlaybackRenderer.ElementType.BUTTON -> adHandler.open(activity, AdAction.TAP)

            PlaybackRenderer.ElementType.VIDEO -> adHandler.showFullscreenCta(
                activity,
                AdAction.TAP
            )
        }
    }

    override fun evaluateScript(script: String, onEvaluated: () -> Unit) {
        // onEvaluated runs from the WebView's result callback after the script finishes, and the
        // script's returned value is ignored.
        webView.evaluateJavascript(script) { onEvaluated() }
    }

    override fun onSkip() {
        adHandler.onSkipTimer(activity)
    }

    override fun onToggleMute() {
        adHandler.toggleMute()
    }

    override fun onClose() {
        adHandler.onCloseClick(activity)
    }

    override fun onOpenSettings() {
        adHandler.openSettings(activity)
    }
}
