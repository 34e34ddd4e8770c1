/*
 * Interstitial screen that loads the HTML ad markup from the intent into the inherited web view
 * and overlays a close button. onStart sends an impression unless the screen was already closed or
 * stopped. onStop sends a click only when a touch went down on the ad and the close button was not
 * used. onStop then sets the finish flag, so a later restart sends neither event again.
 */
package com.telveza.ads.activities.interstitial;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import androidx.annotation.Nullable;

import com.AnalyticsUtils;
import com.telveza.ads.activities.FullScreenActivity;
import com.telveza.ads.utils.AdUtils;

public class InterstitialLandscapeActivity extends FullScreenActivity {

    private boolean isFinishActivity = false;
    private boolean isClicked = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mAdWebView.loadDataWithBaseURL("http://127.0.0.1",
                AdUtils.prepareHtml(getIntent().getStringExtra(EXTRA_AD_DATA)),
                "text/html", "utf-8", null);

        ImageButton imageButton = AdUtils.createCloseButton(this, false);

        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Setting the flag before finish makes the following onStop skip the click report.
                isFinishActivity = true;
                finish();
            }
        });

        addContentView(imageButton, imageButton.getLayoutParams());
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!isFinishActivity) sendImpression();
    }

    @Override
    protected void onStop() {
        if (isClicked && !isFinishActivity) AnalyticsUtils.forceSendClick(mMediationRequest, this, mType);
        isFinishActivity = true;
        super.onStop();
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) isClicked = true;
        // Returning false lets the web view still handle the touch, so the ad reacts while the
        // flag records it.
        return false;
    }
}
