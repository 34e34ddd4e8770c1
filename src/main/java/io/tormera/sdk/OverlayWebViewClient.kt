/*
 * Routes WebView failures to the controller's fallback. A load error triggers LOAD_ERROR only when
 * the failed request is for the main frame, and the message joins the error description with the
 * request URL. A render-process loss always triggers RENDER_PROCESS_GONE. Every URL navigation is
 * refused, so the page stays on the content it was loaded with.
 */
package io.tormera.sdk

import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * [WebViewClient] that routes main-frame load errors and render-process failures through the
 * [PlaybackRenderer] fallback. Subresource failures are ignored.
 */
internal class OverlayWebViewClient(
    private val controller: PlaybackRenderer,
) : WebViewClient() {

    override fun onReceivedError(
        view: WebView?,
        request: WebResourceRequest?,
        error: WebResourceError?,
    ) {
        super.onReceivedError(view, request, error)
        // A null request compares unequal to true, so errors without a request never trigger
        // fallback.
        if (request?.isForMainFrame == true) {
            controller.fallback(
                PlaybackRenderer.FallbackReason.LOAD_ERROR,
                buildString {
                    append("onReceivedError - ")
                    append(error?.description)
                    append(" - request = ")
                    append(request.url)
                },
            )
        }
    }

    override fun onRenderProcessGone(
        view: WebView?,
        detail: RenderProcessGoneDetail?,
    ): Boolean {
        controller.fallback(
            PlaybackRenderer.FallbackReason.RENDER_PROCESS_GONE,
            "render process gone - crashed = ${detail?.didCrash()}",
        )
        // Returning true tells the system the app handled the loss, so the app process is not
        // killed; the WebView itself can no longer be used.
        return true
    }

    /**
     * Blocks every navigation away from the loaded overlay.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView?,
        request: WebResourceRequest?,
    ): Boolean = true
}
