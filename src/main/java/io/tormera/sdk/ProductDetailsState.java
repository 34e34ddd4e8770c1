/*
 * Lists the load states of product details, keeping separate values for billing connection,
 * internal and missing-details failures.
 */
package io.tormera.sdk;

public enum ProductDetailsState {
    LOADED,
    NOT_LOADED,
    INVALID,
    INVALID_BILLING_CONNECTION_ERROR,
    INVALID_BILLING_INTERNAL_ERROR,
    INVALID_MISSING_PRODUCT_DETAILS_ERROR;

    ProductDetailsState() {
    }
}
