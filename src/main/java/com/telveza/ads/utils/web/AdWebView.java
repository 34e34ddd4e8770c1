package com.telveza.ads.utils.web;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The WebView that shows a creative. Links that the creative opens go to the browser.
 */
public class AdWebView extends WebView {

    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    public AdWebView(Activity activity, View.OnTouchListener onTouchListener, boolean transparent) {
        super(activity);
        getSettings().setJavaScriptEnabled(true);
        if (transparent) setBackgroundColor(Color.TRANSPARENT);
        setOnTouchListener(onTouchListener);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
                return true;
            }
        });
    }

    /** The app that shows the ad, told to the ad pages in the user agent. */
    public void setAppPackage(String appPackage) {
        getSettings().setUserAgentString(getSettings().getUserAgentString() + " " + appPackage);
    }
}
