/*
 * Lists the four outcomes an ad event can report: shown, not received, ready, or failed once ready
 * with an error text.
 */
package com.telveza.ads.ad.mediation;

public interface AdRequestCallback {
    void onAdShow(AdEvent adEvent);

    void onAdReceiveFailed(AdEvent adEvent);

    void onAdReady(AdEvent adEvent);

    void onAdReadyFailed(AdEvent adEvent, String error);
}
