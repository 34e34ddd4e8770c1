package io.tormera.sdk

/**
 * How a purchase was paid: in the app store's own flow or in the web shop.
 */
enum class PaymentType(val value: String) {
    NATIVE("native"),
    WEBSHOP("webshop"),
}
