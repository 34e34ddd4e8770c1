/*
 * A Compose disposable effect result that pauses the held web view when the effect leaves
 * composition.
 */
package io.tormera.sdk;

import android.webkit.WebView;

import androidx.compose.runtime.DisposableEffectResult;

public final class WebViewPauseEffect implements DisposableEffectResult {
    public final WebViewHolder webViewHolder;
    
    public WebViewPauseEffect(WebViewHolder webViewHolder) {
        super();
        this.webViewHolder = webViewHolder;
    }
    
    @Override
    public void dispose() {
        // The web view is read from the holder when dispose runs, not when this object is built;
        // if none is held by then, nothing is paused.
        WebView webView = webViewHolder.webView;
        if (webView != null) {
            webView.onPause();
        }
    }
}
