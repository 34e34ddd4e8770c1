/*
 * Video ad screen that loads a hosted player page into the web view and exposes a JavaScript
 * bridge named JSInterface to it. The page pulls the VAST XML and the device language through the
 * bridge and calls back on errors, clicks, duration and completion. A reported duration sends the
 * impression. A click opens the URL in a browser and closes the screen. Completion notifies the
 * video adapter and adds a close button. Another close button is scheduled after a fixed delay,
 * and onDestroy cancels it if it is still pending.
 */
package com.telveza.ads.activities.video;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.AnalyticsUtils;
import com.telveza.ads.activities.FullScreenActivity;
import com.telveza.ads.ad.mediation.adapters.internal.VideoAdapter;
import com.telveza.ads.net.ServerApi;
import com.telveza.ads.utils.Logger;
import com.telveza.ads.utils.AdUtils;

import java.util.Locale;

public class VideoLandscapeActivity extends FullScreenActivity {

    private static final String VIDEO_URL = "/video-js/video.html";

    private final Handler mHandler = new Handler();

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdWebView.addJavascriptInterface(new JavaScriptInterface(), "JSInterface");
        mAdWebView.loadUrl(ServerApi.url(VIDEO_URL));

        // After 40 000 ms a close button is added even if the page never reports completion, so a
        // stalled video does not trap the user.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ImageButton mImageBtnClose = AdUtils.createCloseButton(VideoLandscapeActivity.this, false);
                        mImageBtnClose.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                finish();
                            }
                        });
                        addContentView(mImageBtnClose, mImageBtnClose.getLayoutParams());
                    }
                });
            }
        }, 40_000);
    }

    @Override
    protected void onDestroy() {
        // Dropping every pending callback keeps the delayed close button from being added to a
        // destroyed activity.
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    /**
     * The WebView calls these methods on a background thread rather than the UI thread, which is
     * why onComplete switches to the UI thread before adding views.
     */
    private class JavaScriptInterface {

        @JavascriptInterface
        public String getVastXml() {
            return getIntent().getStringExtra(EXTRA_AD_DATA);
        }

        @JavascriptInterface
        public String getLocale() {
            return Locale.getDefault().getLanguage();
        }

        @JavascriptInterface
        public void onClick(String url) {
            AnalyticsUtils.forceSendClick(mMediationRequest, VideoLandscapeActivity.this, mType);
            // Starting from the application context requires FLAG_ACTIVITY_NEW_TASK. The click is
            // recorded before the browser opens and the screen closes.
            getApplicationContext().startActivity(new Intent(Intent.ACTION_VIEW)
                    .setData(Uri.parse(url))
                    .addCategory(Intent.CATEGORY_BROWSABLE)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            finish();
        }

        @JavascriptInterface
        public void sendError(String error) {
            Logger.error(getClass().getSimpleName(), error);
            finish();
        }

        @JavascriptInterface
        public void getDuration(String duration) {
            // The duration value is ignored; each call from the page is only the moment to send an
            // impression.
            AnalyticsUtils.forceSendImpression(mMediationRequest, VideoLandscapeActivity.this, mType);
        }

        @JavascriptInterface
        public void onComplete() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    VideoAdapter.notifyCompleted();
                    ImageButton mImageBtnClose = AdUtils.createCloseButton(VideoLandscapeActivity.this, false);
                    mImageBtnClose.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    addContentView(mImageBtnClose, mImageBtnClose.getLayoutParams());
                }
            });
        }

        @JavascriptInterface
        public boolean isMuted() {
            // This always returns true; the player page reads it as the mute state.
            return true;
        }
    }
}
