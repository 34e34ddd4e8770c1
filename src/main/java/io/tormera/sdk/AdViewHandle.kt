package io.tormera.sdk

/**
 * The texts of the dialog shown when a product is clicked offline: title, message, the positive
 * button and the cancel button.
 */
data class AdViewHandle(
    val productName: String,
    val description: String,
    val productImage: String,
    val ctaButtonState: String,
)
