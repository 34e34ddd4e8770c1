/*
 * Exposes a lambda that reports whether vendor consent is explicitly disabled.
 */
package io.tormera.sdk

object ConsentCheck {

    /**
     * Rereads the settings on each call and returns true only for an exact false, not for null.
     */
    val instance = {
        TormeraAds.settings.storage.enableVendorConsent == false
    }
}
