package io.tormera.sdk;

/**
 * The placement an ad is shown in (rewarded, interstitial or banner).
 * Reordering these constants changes their ordinals: REWARDED 0, INTERSTITIAL 1, BANNER 2.
 */
public enum AdType {
    REWARDED,
    INTERSTITIAL,
    BANNER,
}
