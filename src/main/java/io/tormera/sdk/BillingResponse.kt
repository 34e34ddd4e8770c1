package io.tormera.sdk

import com.android.billingclient.api.BillingResult

/**
 * A billing query's result and the items it returned.
 */
class BillingResponse<T> internal constructor(val result: BillingResult, val list: List<T>) {
    val billingResult get() = result
    val productDetails get() = list
    val purchaseHistoryRecords get() = list
    val purchases get() = list
}

/** A billing call's result with the value it is about (a purchase token, a billing config). */
internal class ConsumeResult<T>(val value: BillingResult, val item: T)

/** The billing client is not there (not built yet, or released). */
class BillingException(message: String) : Exception(message)

/** "consumable" or "auto_renewable", as the events name the type. */
val ProductCategory.label: String get() = name.lowercase()
