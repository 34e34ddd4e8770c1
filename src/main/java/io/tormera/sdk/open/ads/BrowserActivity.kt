package io.tormera.sdk.open.ads

import android.net.ConnectivityManager
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView
import androidx.activity.ComponentActivity
import io.tormera.sdk.R

/**
 * Opens a page of the ad (BROWSER_URL_EXTRA), such as its privacy policy, over the ad; without a
 * connection it says so.
 */
class BrowserActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val url = intent.getStringExtra("BROWSER_URL_EXTRA")
        val connectivity = getSystemService(ConnectivityManager::class.java)
        if (url == null || connectivity?.activeNetwork == null) {
            setContentView(TextView(this).apply { setText(R.string.browser_no_connection) })
            return
        }
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl(url)
    }
}
