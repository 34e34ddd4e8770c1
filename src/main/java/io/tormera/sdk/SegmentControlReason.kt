/*
 * Enumerates segment control reasons, each renderable as a lowercase string.
 */
package io.tormera.sdk

import java.util.Locale

enum class SegmentControlReason {
    AWAITING_SHOW_OPPORTUNITY,
    ASSET_LOADING,
    ASSET_LOAD_FAILED,
    NEW_ADS_NOT_YET_FINISHED_LOADING,
    BILLING_CONNECTION_ERROR,
    BILLING_INTERNAL_ERROR,
    PRODUCT_DATA_FOR_TYPE_MISSING,
    IAP_INVALID;

    /**
     * Locale.ROOT keeps output device-independent, e.g. IAP_INVALID gives iap_invalid.
     */
    fun beautified(): String = name.lowercase(Locale.ROOT)
}
