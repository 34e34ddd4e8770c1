/*
 * Groups four product kinds into two billing categories: consumable and non-consumable become
 * CONSUMABLE, and both renewal kinds become AUTO_RENEWABLE.
 */
package io.tormera.sdk

enum class ProductType {
    CONSUMABLE,
    NON_CONSUMABLE,
    AUTO_RENEWABLE,
    NON_RENEWING;
    companion object TrackingTypeParser

    /**
     * Computed per constant, for example NON_RENEWING gives "non_renewing".
     */
    val lowerCaseName = name.lowercase()

    fun toProductCategory(): ProductCategory {
        return when (this) {
            CONSUMABLE, NON_CONSUMABLE -> ProductCategory.CONSUMABLE
            AUTO_RENEWABLE, NON_RENEWING -> ProductCategory.AUTO_RENEWABLE
        }
    }
}
