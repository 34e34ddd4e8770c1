/*
 * Registers itself with a WebView's JavaScript as TormeraSDKBridge. It parses each posted JSON
 * message into a WebviewEvent and passes it to the listener.
 */
package io.tormera.sdk

import android.webkit.JavascriptInterface
import android.webkit.WebView

class WebBridge(
    private val logger: Logger,
    private val listener: ResultCallback,
    webView: WebView
) {

    init {
        webView.settings.javaScriptEnabled = true
        webView.addJavascriptInterface(this, "TormeraSDKBridge")
    }

    @JavascriptInterface
    fun postMessage(message: String) {
        try {
            logger.e("message = $message")
            val payload = ComponentProvider.gson.fromJson(message, WebviewEvent::class.java)
            listener.onEvent(payload)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
