package io.tormera.sdk

/**
 * Updates the ads' product details before they are stored (the product details repository).
 */
interface Transformer {
    suspend fun transform(ads: List<Ad>): List<Ad>
}
