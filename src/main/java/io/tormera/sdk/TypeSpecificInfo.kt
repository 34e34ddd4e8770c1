/*
 * Immutable pairing of a ProductCategory with a list of Offer values.
 */
package io.tormera.sdk

internal data class TypeSpecificInfo(val type: ProductCategory, val offers: List<Offer>)
