package io.tormera.sdk;

/**
 * Reordering these constants changes their ordinals: REWARDED 0, INTERSTITIAL 1, BANNER 2.
 */
public enum AdType2 {
    REWARDED,
    INTERSTITIAL,
    BANNER,
}
