package io.tormera.sdk

import com.google.gson.annotations.SerializedName

/**
 * The billing configuration last read from the store (kept in PurchaseStorageData).
 */
data class BillingConfig(@SerializedName("country_code") val countryCode: String) {
    fun countryCode(): String = countryCode
}

/**
 * The stored billing configuration.
 */
internal class BillingConfigCache(private val storage: Storage) {
    fun get(): BillingConfig? = storage.purchaseStorage.billingConfig
}
