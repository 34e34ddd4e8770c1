package io.tormera.sdk

/**
 * The two billing categories that products fall in: one-time purchases and subscriptions.
 */
enum class ProductCategory {
    CONSUMABLE,
    AUTO_RENEWABLE,
}
