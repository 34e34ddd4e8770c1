/*
 * Base for full-screen ad screens that show an ad in an AdWebView filling the window. The static
 * show method puts the mediation request, ad type and ad data into Intent extras and starts the
 * given subclass. onCreate reads the request and type back and builds the web view, so subclasses
 * must call super.onCreate before using mAdWebView or mMediationRequest. The activity is the web
 * view's touch listener, and sendImpression reports the request's parameters and ad under mType.
 */
package com.telveza.ads.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.AnalyticsUtils;
import com.telveza.ads.ad.mediation.MediationRequest;
import com.telveza.ads.utils.web.AdWebView;

public abstract class FullScreenActivity extends Activity implements View.OnTouchListener {

    public static final String EXTRA_AD_DATA = "FullScreenActivity.EXTRA_AD_DATA";
    public static final String EXTRA_MEDIATION_REQUEST = "FullScreenActivity.EXTRA_MEDIATION_REQUEST";
    public static final String EXTRA_TYPE = "FullScreenActivity.EXTRA_TYPE";

    protected AdWebView mAdWebView;
    protected MediationRequest mMediationRequest;
    protected String mType;

    /**
     * The request goes in as a Serializable extra, which onCreate casts back. clazz should
     * therefore be a FullScreenActivity subclass that expects all three extras.
     */
    public static void show(@NonNull Context context, @NonNull Class clazz, @NonNull MediationRequest mediationRequest, @NonNull String type, @NonNull String adData) {
        Intent intent = new Intent(context, clazz)
                .putExtra(EXTRA_MEDIATION_REQUEST, mediationRequest)
                .putExtra(EXTRA_TYPE, type)
                .putExtra(EXTRA_AD_DATA, adData);

        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This is read before the web view is built because the app package comes from the
        // request, so a launch must carry this extra.
        mMediationRequest = (MediationRequest) getIntent().getSerializableExtra(EXTRA_MEDIATION_REQUEST);

        mAdWebView = new AdWebView(this, this, false);
        mAdWebView.setAppPackage(mMediationRequest.getAdParameters().appPackage);

        mType = getIntent().getStringExtra(EXTRA_TYPE);

        setContentView(mAdWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check plus reset means repeated teardown releases the web view only once.
        if (mAdWebView != null) {
            mAdWebView.destroy();
            mAdWebView = null;
        }
    }

    protected void sendImpression() {
        AnalyticsUtils.forceSendImpression(mMediationRequest.getAdParameters(), mMediationRequest.getAd(), this, mType);
    }
}
