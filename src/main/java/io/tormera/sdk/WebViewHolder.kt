package io.tormera.sdk

import android.app.Activity
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import java.io.File

/**
 * The player of an HTML ad: a WebView over the cached page. The page counts as started once it is
 * attached; it is paused when it leaves the screen.
 */
class WebViewHolder(
    private val path: String,
    val logger: Logger,
) : AdComposeHost {

    @JvmField
    var webView: WebView? = null
    private var adView: AdView? = null

    override fun buildComposable(cardMode: Boolean): @Composable () -> Unit = {
        DisposableEffect(this, DisposableEffectLambda(this))
        AndroidView(
            factory = { context ->
                WebView(context).also {
                    it.settings.javaScriptEnabled = true
                    it.loadUrl(File(path).toURI().toString())
                    webView = it
                }
            },
            modifier = Modifier.fillMaxSize(),
        )
    }

    override fun attach(adView: AdView, activity: Activity) {
        this.adView = adView
        adView.onStart()
    }

    override fun prepare() {
        webView?.destroy()
        webView = null
        adView = null
    }

    override fun destroy() {
        webView?.onResume()
    }

    override fun pause() {
        webView?.onPause()
    }

    override fun setVisible(visible: Boolean) {}
}
