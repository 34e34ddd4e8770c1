/*
 * Hosts overlay HTML in a WebView inside Compose. The WebView is created once and kept; if
 * creating it throws, the controller is told to fall back once and nothing is drawn. Otherwise a
 * disposable effect sets up the view, the client, the JavaScript bridge and a layout listener that
 * reports safe-area insets. When the controller is visible, it also restarts the controller's show
 * state, and then it loads the HTML. Disposal clears the controller's show state, removes the
 * hooks and destroys the view.
 */
package io.tormera.sdk

import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.WebView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import kotlinx.coroutines.launch

/**
 * Composable overlay surface that hosts the overlay HTML inside a WebView.
 *
 * If the WebView cannot be created or the HTML cannot be loaded, the [controller] is told to
 * fall back. The overlay stays transparent until the controller marks it as shown.
 */
@Composable
internal fun WebViewOverlay(
    controller: PlaybackRenderer,
    overlayHtml: String,
    modifier: Modifier,
    onSafeAreaChange: (PlaybackRenderer.SafeArea) -> Unit,
    /** Creates the playback listener for the hosted WebView. */
    listener: (WebView) -> PlaybackRenderer.PlaybackListener,
) {
    val context = LocalContext.current

    // Keeps the layout listener calling the latest safe-area callback across recompositions.
    val latestOnSafeAreaChange = rememberUpdatedState(onSafeAreaChange)

    // The try/catch turns a failed WebView construction into null instead of crashing the
    // composition.
    val webViewHolder = remember {
        try {
            WebView(context)
        } catch (e: Exception) {
            null
        }
    }

    // The early return skips the effect and AndroidView entirely; LaunchedEffect(Unit) runs the
    // fallback once while this call stays in composition.
    if (webViewHolder == null) {
        LaunchedEffect(Unit) {
            controller.fallback(
                PlaybackRenderer.FallbackReason.WEBVIEW_UNAVAILABLE,
                "WebView unavailable",
            )
        }
        return
    }

    DisposableEffect(webViewHolder) {
        val webView = webViewHolder
        val bridgeName = "TormeraPlaybackBridge"
        // Runs after every layout pass, so the safe area is recomputed whenever the view moves or
        // resizes; reading the State picks up the newest callback without re-registering.
        val safeAreaTracker = ViewTreeObserver.OnGlobalLayoutListener {
            applySafeArea(webView, latestOnSafeAreaChange)
        }
        webView.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
        )
        // Color 0 is fully transparent ARGB, so whatever lies behind shows through transparent
        // parts of the HTML.
        webView.setBackgroundColor(0)
        webView.isVerticalScrollBarEnabled = false
        webView.isHorizontalScrollBarEnabled = false
        webView.settings.apply {
            javaScriptEnabled = true
            allowFileAccess = false
            allowContentAccess = false
        }
        webView.webViewClient = OverlayWebViewClient(controller)
        // Registered before the load so page scripts can reach it from the start; onDispose
        // removes it under the same name.
        webView.addJavascriptInterface(
            PlaybackRenderer.MessageBridge(
                PlaybackBridgeHandler(webView, controller),
            ),
            bridgeName,
        )
        webView.viewTreeObserver.addOnGlobalLayoutListener(safeAreaTracker)
        val hostListener = listener(webView)
        // Show state is reset only while the controller is visible; otherwise the WebView is
        // prepared and loaded without attaching the listener.
        if (controller.visible.value) {
            // Start a fresh show: attach the listener, reset readiness and relaunch the wait job.
            controller.listener = hostListener
            controller.showCount++
            controller.ready = false
            controller.overlayShown.value = false
            // Cancelling first leaves only one awaitRender job running for the current show.
            controller.timeoutJob?.cancel()
            controller.timeoutJob = controller.scope.launch {
                controller.awaitRender()
            }
        }
        try {
            // Only exceptions thrown here are caught; errors reported later during loading reach
            // the fallback through OverlayWebViewClient.
            webView.loadDataWithBaseURL(null, overlayHtml, "text/html", "UTF-8", null)
        } catch (e: Exception) {
            controller.fallback(
                PlaybackRenderer.FallbackReason.LOAD_ERROR,
                "overlay html not loaded - ${e.message}",
            )
        }
        // The listener is cleared before teardown, so bridge messages posted after disposal are
        // dropped by handleMessage; destroy comes last because the view is unusable afterwards.
        onDispose {
            controller.timeoutJob?.cancel()
            controller.timeoutJob = null
            controller.listener = null
            controller.ready = false
            webView.viewTreeObserver.removeOnGlobalLayoutListener(safeAreaTracker)
            webView.removeJavascriptInterface(bridgeName)
            webView.stopLoading()
            webView.destroy()
        }
    }

    // The overlay stays transparent until the controller marks it as shown.
    val overlayAlpha = if (controller.overlayShown.value) 1f else 0f
    // Alpha 0 keeps the view laid out, so layout and safe-area reporting continue while it is
    // hidden.
    val alphaMod = modifier.alpha(overlayAlpha)

    AndroidView(
        factory = { webViewHolder },
        modifier = alphaMod,
    )
}

/**
 * Reports how far the system bars and display cutout overlap the WebView, in dp.
 */
private fun applySafeArea(
    webView: WebView,
    latestOnSafeAreaChange: State<(PlaybackRenderer.SafeArea) -> Unit>,
) {
    // If the view has no root insets, the function returns without calling the callback.
    val insets = ViewCompat.getRootWindowInsets(webView)
        ?.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
        ?: return
    val location = IntArray(2)
    webView.getLocationInWindow(location)
    val rootView = webView.rootView
    val viewLeft = location[0]
    val viewTop = location[1]
    val viewRight = location[0] + webView.width
    val viewBottom = location[1] + webView.height
    val rootWidth = rootView.width
    val rootHeight = rootView.height
    val density = webView.resources.displayMetrics.density
    latestOnSafeAreaChange.value(
        if (density <= 0f) {
            PlaybackRenderer.SafeArea.ZERO
        } else {
            // Each side is the inset minus the view's gap to that window edge, clamped at 0, then
            // divided by density; for example, a 96px top inset with the view at y=40 and density
            // 2 gives (96-40)/2 = 28dp.
            PlaybackRenderer.SafeArea(
                (insets.top - viewTop).coerceAtLeast(0) / density,
                (insets.right - (rootWidth - viewRight)).coerceAtLeast(0) / density,
                (insets.bottom - (rootHeight - viewBottom)).coerceAtLeast(0) / density,
                (insets.left - viewLeft).coerceAtLeast(0) / density,
            )
        },
    )
}
