package io.tormera.sdk

/**
 * The in-app purchase an ad offers (Product) under the names other users give it: a SimpleProduct
 * until its details are loaded, an OfferProduct once they are, an IntervalProduct when they are
 * invalid (Monthly: billing connection error, Yearly: billing internal error, Weekly: product
 * details missing; trialDays holds the error code and introPrice its message).
 */
typealias IapStatus = Product
typealias InAppPurchase = Product
