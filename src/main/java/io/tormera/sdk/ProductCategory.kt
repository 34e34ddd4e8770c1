package io.tormera.sdk

/**
 * The two billing categories that products fall in: one-time purchases and subscriptions.
 */
enum class ProductCategory {
    CONSUMABLE,
    AUTO_RENEWABLE,
}

/**
 * The product type whose lower-case name is the given value ("consumable", "auto_renewable", ...);
 * an unknown value is a consumable.
 */
fun ProductType.TrackingTypeParser.fromValue(value: String?): ProductType =
    ProductType.values().firstOrNull { it.lowerCaseName == value?.lowercase() } ?: ProductType.CONSUMABLE
