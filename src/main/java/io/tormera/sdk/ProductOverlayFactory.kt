package io.tormera.sdk

/**
 * The product overlay of an ad: its end-screen buy button over the ad's in-app purchase.
 */
internal object ProductOverlayFactory {
    fun create(ad: Ad): ComposeOverlay = EndScreenBuyButton(ad)
}
