package io.tormera.sdk

/**
 * The placement an ad is shown in (rewarded, interstitial or banner), under the name the show calls use.
 */
typealias AdType = AdType2
